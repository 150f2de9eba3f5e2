/*
 * Plain holder of public header fields with no behavior of its own; PreGeneratedPointsFile
 * receives one from its native header call and copies placeCode and quadKeyPrefix into its own
 * cached fields, so those two are read again only while its cache is null.
 */
package com.welvavex.util.platlib;

/**
 * NameValueBlobHeader holds header information for the PreGeneratedPointsFile.
 */
public class NameValueBlobHeader {
    public int nameValueBlobContentVersionNumber;
    public String nameValueBlobProducerContentID;
    public String tileProducerContentID;
    public String title;
    public String layersMenuShortTitle;
    public String layersMenuTitle;
    public String layersMenuDescription;
    public String layersMenuHelpHtml;
    public String layersMenuHelpNoAccessHtml;
    public String sectionTitleInLayersMenu;
    public int layersMenuImageIndex;
    public String layersMenuIconLabel;
    public int layersMenuImageNameOverlayIndex;
    public int mapLegendImageIndex;
    public int multiMarkerImageIndex;
    public String whatToPurchaseForAccess;
    public String whatToPurchaseForAccessHtml;
    public String quadKeyPrefix;
    public int[] limitOfMarkersPerQuad;
    public String placeCode;

}
