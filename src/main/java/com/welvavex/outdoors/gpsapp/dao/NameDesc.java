/*
 * Contract for objects with a readable and writable name and description.
 */
package com.welvavex.outdoors.gpsapp.dao;

public interface NameDesc {
    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);
}
