/*
 * One page of the launcher slider. newInstance stores a title and a text in the arguments,
 * onCreate reads them back, and onCreateView puts them into the inflated slider item.
 */
package org.ixdelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LauncherSliderFragment extends Fragment {
    private static final String TEXT_PARAM = "text_param";
    private static final String TITLE_PARAM = "title_param";
    private String text;
    private String title;
    private ViewGroup view;

    public LauncherSliderFragment() {

    }
    public static LauncherSliderFragment newInstance(String title, String text) {
        LauncherSliderFragment fragment = new LauncherSliderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_PARAM, text);
        bundle.putString(TITLE_PARAM, title);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values stay null when there are no arguments or a key is missing.
        text = (getArguments() != null)?getArguments().getString(TEXT_PARAM) : null;
        title = (getArguments() != null)?getArguments().getString(TITLE_PARAM) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = (ViewGroup)inflater.inflate(R.layout.slider_image_item, container, false);

        TextView txt = (TextView)view.findViewById(R.id.text);
        TextView tit = (TextView)view.findViewById(R.id.title);
        // Setting the text even when it is empty covers both a null value and a missing bundle, so
        // each TextView shows an empty string.
        if(text != null) txt.setText(text);
        else txt.setText("");
        if(title != null) tit.setText(title);
        else tit.setText("");

        return view;
    }
}
