/*
 * Exposes the library's generated R.id.shadow and R.id.sliding_layout values as constants.
 */
package com.sothree.slidinguppanel.ids;

import com.sothree.slidinguppanel.library.R;

public final class PanelIds {
    public static final int shadowViewId = R.id.shadow;
    public static final int slidingLayoutId = R.id.sliding_layout;
}
