/*
 * A Parcelable value holding a name and a list of detail strings, for use in expandable lists.
 * writeToParcel writes the name and then the list, and the private constructor reads them back in
 * that same order through CREATOR.
 */
package com.welvavex.mobile.android.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpandableListItem implements Parcelable { 
    
    private String name;
    /**
     * Initialized here so the list is never null under either constructor. getDetails returns this
     * same list, so callers add details to it directly.
     */
    private ArrayList<String> details = new ArrayList<String>();
    
    private ExpandableListItem(Parcel in) { 
        name = in.readString(); 
        // readList fills the existing list, and its order must mirror writeToParcel.
        in.readList(details, null);
    }
    
    public ExpandableListItem(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public ArrayList<String> getDetails() {
        return details;
    }
    
    @Override 
    public void writeToParcel(Parcel dest, int flag) { 
        dest.writeString(name);
        dest.writeList(details);
    }
    
    public int describeContents() {
        return 0; 
    }
    
    public static final Parcelable.Creator<ExpandableListItem> CREATOR = new Parcelable.Creator<ExpandableListItem>() { 
        
        public ExpandableListItem createFromParcel(Parcel in) { 
            return new ExpandableListItem(in); 
        }
        
        public ExpandableListItem[] newArray(int size) { 
            return new ExpandableListItem[size]; 
        }
    };
}
