package com.fenvevo.fiberdroid.types;

public class Icon {
    public int resourceId;  // data object of resource id for drawable icon
    //---------------------------------
    // constructor
    //---------------------------------
    public Icon(int resId){
        // Stores the id as given; nothing checks that it names an existing drawable.
        this.resourceId = resId;
    }
}
