/*
 * Groups the top-level resource data: tutorial and root URLs, resource groups and library folders,
 * which refer to resource lists through lightweight ResourceDesc entries.
 */
package org.torteren.mobilevaani.model;

import java.util.ArrayList;
import java.util.List;

public class ResourcesWrapper {
    public String tutorial_url = "";
    public String root_url = "";
    public List<ResourceGroup> resource_group_map = new ArrayList<>();
    public List<LibraryFolder> libraries_map = new ArrayList<>();

    public ResourcesWrapper() {

    }

    /**
     * The nested classes are non-static inner classes, so code that creates one needs an enclosing
     * ResourcesWrapper instance, as in wrapper.new ResourceDesc(...).
     */
    public class ResourceGroup {
        public String name = "";
        public int id;
        public List<ResourceDesc> resource_lists = new ArrayList<>();
        public List<TopItem> top_items = new ArrayList<>();
    }
    public class TopItem{
        public int item_id;
        public int res_id;
        public String image = "";
        public String title = "";

        public TopItem(int item_id, int res_id, String image, String title) {
            this.item_id = item_id;
            this.res_id = res_id;
            this.image = image;
            this.title = title;
        }
    }

    public class LibraryFolder {
        public int id;
        public boolean root_folder;
        public String name = "";
        public String image = "";
        /**
         * Holds Integer values rather than nested LibraryFolder objects.
         */
        public List<Integer> folders = new ArrayList<>();
        public List<ResourceDesc> resource_lists = new ArrayList<>();
    }

    public class ResourceDesc {
        public int id;
        public String name = "";
        public String image = "";
        /**
         * The only constructor overwrites this default and the other initializers.
         */
        public int type = 1;
        /**
         * Package-private with no getter, so only code in org.torteren.mobilevaani.model can read
         * it.
         */
        boolean root = false;

        public ResourceDesc(int id, String name, String image, int type, boolean root) {
            this.id = id;
            this.name = name;
            this.image = image;
            this.type = type;
            this.root = root;
        }

    }
}
