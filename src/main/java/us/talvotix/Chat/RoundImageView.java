/*
 * Rounded image view that is forced to an oval with a white border of zero width, set up in the
 * constructor used when inflating from XML.
 */
package us.talvotix.Chat;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

public class RoundImageView extends RoundedImageView
{
    @SuppressWarnings("unused")
    public RoundImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOval(true);
        setBorderColor(ContextCompat.getColor(context, android.R.color.white));
        setBorderWidth(0.0F);
    }
}
