/*
 * Builds an alert dialog that shows either the current user's terms of service or privacy policy
 * text under an inflated custom title. Its OK button cancels the dialog. create picks the text and
 * title from the owner value, and createView inflates the body and sets that text on it.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;

public class TermsAndPolicy {

    /**
     * Static, so the value persists across calls. If owner is neither TERMS nor POLICY, the text
     * from the previous call is shown and the title keeps its layout text.
     */
    private static String textValue;

    public static AlertDialog create(Constants.UTIL_TEXTS owner, @NonNull Activity activity) {
        Resources res = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        UserModel current = UserModel.getCurrentUserModel();

        View titleView = inflater.inflate(R.layout.title_terms_dialog, null);
        TextView title = (TextView) titleView.findViewById(R.id.tvTitle);

        if (Constants.UTIL_TEXTS.TERMS.equals(owner)) {
            textValue = current.getTermsOfService();
            title.setText(res.getString(R.string.terms_of_services));
        } else if (Constants.UTIL_TEXTS.POLICY.equals(owner)) {
            textValue = current.getPrivacyPolice();
            title.setText(res.getString(R.string.privacy_police));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(titleView);
        builder.setView(createView(activity.getLayoutInflater(), textValue));
        builder.setPositiveButton(res.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * The textValue parameter shadows the static field; the body shows whatever string is passed
     * in.
     */
    private static View createView(LayoutInflater layoutInflater, String textValue) {
        View view = layoutInflater.inflate(R.layout.terms, null);

        TextView termsView = (TextView) view.findViewById(R.id.text_view);
        termsView.setText(textValue);

        return view;
    }
}
