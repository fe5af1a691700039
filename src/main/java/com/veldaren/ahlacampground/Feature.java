/*
 * Holds one amenity record: its id, its name, its category id and an optional category name used
 * for a display label. The three-argument constructor leaves that category name empty.
 */
package com.veldaren.ahlacampground;

public class Feature {
    private int id;
    private String name;
    private int categoryID;
    private String categoryName;

    public int getCategoryID(){
        return categoryID;
    }

    public String getName() {return name;}

    public String getFullName() {
        // With an empty category name the label is just the name, e.g. "Shower". Otherwise it is
        // prefixed, e.g. "Bathroom: Shower".
        if (categoryName.length() > 0){
            return categoryName + ": " + name;
        }
            return name;
    }

    public int getId() {return id;}

    public Feature(int id, String name, int categoryID){
        this.id = id;
        this.name = name;
        this.categoryID = categoryID;
        this.categoryName = "";
    }

    public Feature(int id, String name, int categoryID, String catName){
        this.id = id;
        this.name = name;
        this.categoryID = categoryID;
        this.categoryName = catName;
    }


}
