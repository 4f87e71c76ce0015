/*
 * Lists the device's contacts that have a usable phone number as name rows with a checkbox, for
 * choosing people to invite. The constructor reads every contact and its phone numbers once. It
 * builds a phone-to-name map and a sorted list of distinct names, and the rows come from that
 * list. The checked names are kept in a list that is null or empty when nothing is chosen. The
 * listener is told after each change whether any name is still checked. getChosenContacts turns
 * the checked names back into a phone-to-name map.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import us.talvotix.Interfaces.IChangeListener;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class InviteContactsAdapter extends RecyclerView.Adapter<InviteContactsAdapter.ViewHolder> {

  /**
   * Keyed by phone number. If two contacts share a number, the later contact's name replaces the
   * earlier one, so a name can be left in names with no number here.
   */
  private HashMap<String, String> contacts = new HashMap<>();

  private ArrayList<String> names = new ArrayList<>();
  /**
   * Stays null until the first check; a null list and an empty list both mean nothing is chosen.
   */
  private ArrayList<String> checked;
  private IChangeListener mChangeListener;
  private boolean isDarkTheme;

  public InviteContactsAdapter(Activity context, IChangeListener changeListener) {

    mChangeListener = changeListener;
    isDarkTheme = TalvoTixSystem.getInstance().chooseTheme() == R.style.AppTheme_BlackTheme;
    ContentResolver cr = context.getContentResolver();
    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

    try {
      // A null cursor counts as zero rows, so nothing is loaded.
      if ((cur != null ? cur.getCount() : 0) > 0) {
        while (cur != null && cur.moveToNext()) {
          String id =
              cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
          String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

          // Phone rows are queried only for contacts marked as having a number, one query per
          // contact id.
          if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
              > 0) {
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ id },
                null);
            while (pCur != null && pCur.moveToNext()) {
              String phoneNo = pCur
                  .getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
              // Numbers that are empty, five characters or shorter, or contain '*' are dropped:
              // "12345" is skipped, "123456" is kept.
              if (TextUtils.isEmpty(phoneNo) || phoneNo.length() <= 5 || phoneNo.contains("*")) {
                continue;
              }
              contacts.put(phoneNo, name);
              // A contact with several numbers adds its name only once, though every number goes
              // into the map.
              if (!names.contains(name)) {
                names.add(name);
              }
            }
            if (pCur != null) {
              pCur.close();
            }
            // Sorting after each contact keeps names alphabetical, so a row position always maps
            // to the same name.
            Collections.sort(names);
          }
        }
      }
    } finally {
      if (cur != null) cur.close();
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_invite_contacts, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // The row is reset first so a recycled holder does not keep the previous name's number or
    // check state.
    holder.tvPhone.setText("");
    holder.ivCheckboxOn.setVisibility(View.INVISIBLE);
    holder.ivCheckboxOff.setVisibility(View.VISIBLE);

    holder.tvName.setText(names.get(position));

    // HashMap order is unspecified, so for a name with several numbers, which one is shown is not
    // fixed; a name with no entry shows an empty phone.
    for (Map.Entry<String, String> iter : contacts.entrySet()) {
      if (iter.getValue().equals(names.get(position))) {
        holder.tvPhone.setText(iter.getKey());
        break;
      }
    }

    boolean isChecked = checked != null && checked.contains(names.get(position));

    holder.ivCheckboxOff.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
    holder.ivCheckboxOn.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

    // The click flips the two checkbox images directly instead of rebinding the row, then reports
    // whether any name is still checked.
    holder.btnCheck.setOnClickListener(v -> {
      if (checked != null && checked.contains(names.get(position))) {
        holder.ivCheckboxOff.setVisibility(View.VISIBLE);
        holder.ivCheckboxOn.setVisibility(View.INVISIBLE);

        checked.remove(names.get(position));
      } else {
        holder.ivCheckboxOff.setVisibility(View.INVISIBLE);
        holder.ivCheckboxOn.setVisibility(View.VISIBLE);

        if (checked == null) {
          checked = new ArrayList<>();
        }
        checked.add(names.get(position));
      }
      if (mChangeListener != null) {
        mChangeListener.isChanged((checked != null && checked.size() > 0));
      }
    });
  }

  @Override
  public int getItemCount() {
    return names.size();
  }

  /**
   * Toggles between all and none: if nothing is checked, every name is checked; if even one is
   * checked, all are cleared. Returns the new state.
   */
  public boolean setAllChecked() {
    boolean willBeChecked = true;
    if (checked == null || checked.size() == 0) {
      checked = new ArrayList<>(names);
    } else {
      checked = null;
      willBeChecked = false;
    }

    notifyDataSetChanged();

    if (mChangeListener != null) {
      mChangeListener.isChanged(willBeChecked);
    }

    return willBeChecked;
  }

  /**
   * Builds phone to name for each checked name; each number is looked up with
   * getKeyFromCheckedValue. Returns an empty map when nothing is checked.
   */
  public Map<String, String> getChosenContacts() {
    Map<String, String> hashMap = new HashMap<>();
    if (checked != null && contacts != null) {
      hashMap =
          IntStream.range(0, checked.size()).boxed().collect(Collectors.toMap(this::getKeyFromCheckedValue,
              i -> checked.get(i)));
    }
    return hashMap;
  }

  //first occurred key from contacts by value from 'checked' list
  final String getKeyFromCheckedValue(int i) {
    for (Map.Entry<String, String> iter : contacts.entrySet()) {
      if (iter.getValue().equals(checked.get(i))) {
        return iter.getKey();
      }
    }
    return "";
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    TextView tvName;
    TextView tvPhone;
    ImageView ivCheckboxOff;
    ImageView ivCheckboxOn;
    ImageButton btnCheck;
    View item;
    Resources res;
    RelativeLayout rlItemContent;

    ViewHolder(View itemView) {
      super(itemView);
      item = itemView;
      res = item.getResources();
      tvName = (TextView) item.findViewById(R.id.tvName);
      // isDarkTheme is read from the outer adapter, so the colours are fixed when the holder is
      // created.
      tvName.setTextColor(res.getColor(isDarkTheme ? R.color.CCCCCC : R.color.black));
      tvPhone = (TextView) item.findViewById(R.id.tvPhone);
      ivCheckboxOff = (ImageView) item.findViewById(R.id.ivCheckboxOff);
      ivCheckboxOn = (ImageView) item.findViewById(R.id.ivCheckboxOn);
      btnCheck = (ImageButton) item.findViewById(R.id.btnCheck);
      rlItemContent = (RelativeLayout) item.findViewById(R.id.rlItemContent);
      rlItemContent.setBackgroundDrawable(res.getDrawable(
          isDarkTheme ? R.color.man_movie_details_background : R.color.woman_background));
    }
  }
}
