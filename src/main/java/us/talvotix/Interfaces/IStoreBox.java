/*
 * StoreBox interface over shared preferences. Each getter and setter pair shares one string key,
 * and getters fall back to the R.bool.default_false resource. Writes use APPLY unless a method
 * overrides it.
 */
package us.talvotix.Interfaces;

import net.orange_box.storebox.annotations.method.DefaultValue;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.enums.SaveMode;

import us.talvotix.R;

@SaveOption(SaveMode.APPLY)
public interface IStoreBox {

    /**
     * A getter and its setter must use the identical key string, or reads will never see what was
     * written.
     */
    @KeyByString("key_need_to_update_mates_list")
    @DefaultValue(R.bool.default_false)
    boolean isNeedToUpdateMatesList();

    @KeyByString("key_need_to_update_mates_list")
    void setNeedToUpdateMatesList(boolean value);

    /**
     * Overrides the interface-wide APPLY, so this write commits synchronously while the other
     * setters still persist asynchronously.
     */
    @SaveOption(SaveMode.COMMIT)   // make synchronous persisting for this option
    @KeyByString("key_show_tooltip_movie_details")
    void setShowedTooltipMovieDetails(boolean value);

    @KeyByString("key_show_tooltip_movie_details")
    @DefaultValue(R.bool.default_false)
    boolean isShowedTooltipMovieDetails();

    @DefaultValue(R.bool.default_false)
    @KeyByString("key_is_showed_message_about_auto_interested")
    boolean isShowedMessageInterested();

    @KeyByString("key_is_showed_message_about_auto_interested")
    void setShowedMessageInterested(boolean showed);

    @DefaultValue(R.bool.default_false)
    @KeyByString("key_is_invalidate_mates_filter_state")
    boolean isInvalidateMatesFilterState();

    @KeyByString("key_is_invalidate_mates_filter_state")
    void setInvalidateMatesFilterState(boolean showed);
}
