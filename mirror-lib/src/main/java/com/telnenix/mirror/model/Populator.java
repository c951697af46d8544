package com.telnenix.mirror.model;

import com.telnenix.mirror.util.ResRef;

/**
 * Names shared by the server, which writes the screen files, and the device, which populates
 * views from them.
 */
public class Populator {

    /**
     * A view of a layout, referred to by its id.
     */
    public static class ViewRef {
        public final ResRef id;

        public ViewRef(ResRef id) {
            this.id = id;
        }

        /**
         * The tag a screen file uses for the view: its id name, e.g. "title" for "@+id/title".
         */
        public String getTagName() {
            return id.name;
        }
    }
}
