package com.evvorix.couponclub.receipt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedFragment;

/**
 * A single tutorial page that shows one drawable.
 */
public class ReceiptTutorialStepFragment extends GATrackedFragment {
    protected ImageView mImageView;
    protected int mImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.receipt_tutorial_step_fragment, container, false);

        mImageView = (ImageView) view.findViewById(R.id.receipt_tutorial_step_image);
        // A page the system restores gets no setImage call; its image comes from the saved state.
        if (savedInstanceState != null)
            mImage = savedInstanceState.getInt("image");

        return view;
    }

    /**
     * The image is applied on resume, not in onCreateView, so a value set by setImage before the
     * view exists still appears.
     */
    @Override
    public void onResume() {
        super.onResume();

        mImageView.setImageResource(mImage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("image", mImage);
    }

    /**
     * Must be called before the fragment resumes. The value is kept in the saved state, so a
     * re-created fragment resumes with it.
     */
    public void setImage(int image) {
        mImage = image;
    }
}
