/*
 * Holds one hashtag as an integer resource-list id paired with a display name.
 */
package org.torteren.mobilevaani.model;

public class HashTag {
    public int resourcelist_id;
    public String display_name;

    public HashTag() {
    }
}
