package com.evvorix.couponclub.firstrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedFragment;

/**
 * Shows one walkthrough image; the image id must be set through setImage before the fragment
 * resumes, and is kept in the saved state.
 */
public class FirstRunStepFragment extends GATrackedFragment
{
    protected int mImage;

    protected ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.firstrunstep_fragment, container, false);

        mImageView = (ImageView) view.findViewById(R.id.fristrun_step_image);
        // A page the system restores gets no setImage call; its image comes from the saved state.
        if (savedInstanceState != null)
            mImage = savedInstanceState.getInt("image");

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The image is applied on resume rather than at view creation, so an id set after creation
        // still shows up.
        mImageView.setImageResource(mImage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("image", mImage);
    }

    public void setImage(int imageId)
    {
        mImage = imageId;
    }
}
