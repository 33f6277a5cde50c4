package com.sellerio.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.R;

/**
 * Second page of the first-run guide, shown while the drawer is open: it points at the drawer's
 * items. Its "我知道了" button closes it and tells the activity, which closes the drawer.
 */
public class GuideSecondStepFragment extends DialogFragment {

    public interface GuideAlKnowCallback {
        void iKnow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // only the button ends the guide, so the drawer is closed with it
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_second_step, container, false);
        view.findViewById(R.id.guide_i_know_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object activity = getActivity();
                dismiss();
                if (activity instanceof GuideAlKnowCallback) {
                    ((GuideAlKnowCallback) activity).iKnow();
                }
            }
        });
        return view;
    }
}
