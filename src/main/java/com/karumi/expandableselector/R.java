package com.karumi.expandableselector;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }
        public static final int animation_duration = 0x7f04002a;
        public static final int expandableItemStyle = 0x7f04009f;
        public static final int hide_background_if_collapsed = 0x7f0400c7;
        public static final int hide_first_item_on_collapse = 0x7f0400c8;
    }
    public static final class layout {
        private layout() {
        }
        public static final int expandable_item_button = 0x7f0b0056;
        public static final int expandable_item_image_button = 0x7f0b0057;
    }
    public static final class styleable {
        private styleable() {
        }
        public static final int[] expandable_selector = new int[]{
                0x7f04002a, 0x7f0400c7, 0x7f0400c8
        };
        public static final int expandable_selector_animation_duration = 0x00000000;
        public static final int expandable_selector_hide_background_if_collapsed = 0x00000001;
        public static final int expandable_selector_hide_first_item_on_collapse = 0x00000002;
    }
}
