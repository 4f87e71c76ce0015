/*
 * Shows one of four intro slides, each a picture plus a caption, chosen by an index. newInstance
 * stores the index in the fragment's arguments. onCreate reads the index back and caches the host
 * activity's Resources. onCreateView then inflates the slide layout and fills it from those
 * Resources.
 */
package us.talvotix.Activities.Fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import us.talvotix.R;

public class PictureForSlider extends Fragment {
    private Resources res;
    private static final String POSITION_KEY = "POSITION_KEY";
    private int position;
    public PictureForSlider() {
    }

    /**
     * The index goes into the arguments Bundle rather than a constructor field. Android re-applies
     * a fragment's arguments when it rebuilds the fragment through the empty constructor, so the
     * slide index survives re-creation.
     */
    public static PictureForSlider newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION_KEY, position);
        PictureForSlider fragment = new PictureForSlider();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // This assumes the fragment was built through newInstance, so getArguments returns a
        // Bundle. If the key were missing, getInt would fall back to 0 and show the first slide.
        position = bundle.getInt(POSITION_KEY);
        FragmentActivity activity = getActivity();
        // This is cached here because the fragment is attached during onCreate, so getActivity is
        // available; onCreateView then reads res.
        res = activity.getResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slider_main_screen_item, container, false);
        ImageView ivSlidePicture = (ImageView) view.findViewById(R.id.ivSlidePicture);
        TextView tvSlideDescription = (TextView) view.findViewById(R.id.tvSlideDescription);
        // Index 0 maps to slide1 and index 3 to slide4. Any other index matches no case, so the
        // image and text stay as the layout inflated them.
        switch (position) {
            case 0: {
                ivSlidePicture.setBackgroundDrawable(res.getDrawable(R.drawable.slide1));
                tvSlideDescription.setText(res.getString(R.string.slide1));
                break;
            }
            case 1: {
                ivSlidePicture.setBackgroundDrawable(res.getDrawable(R.drawable.slide2));
                tvSlideDescription.setText(res.getString(R.string.slide2));
                break;
            }
            case 2: {
                ivSlidePicture.setBackgroundDrawable(res.getDrawable(R.drawable.slide3));
                tvSlideDescription.setText(res.getString(R.string.slide3));
                break;
            }
            case 3: {
                ivSlidePicture.setBackgroundDrawable(res.getDrawable(R.drawable.slide4));
                tvSlideDescription.setText(res.getString(R.string.slide4));
                break;
            }
        }
        return view;
    }
}
