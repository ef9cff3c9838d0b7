/*
 * Spinner adapter for plain strings; it only passes the context to AbstractSpinerAdapter.
 */
package com.briverel.ui.adapter;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {
    public NormalSpinerAdapter(Context context) {
        super(context);
    }
}
