/*
 * Shows a paged list of mates fetched from the server, with a bottom bar describing the current
 * filter and a settings panel. onCreateView inflates the views and, when the local list is empty,
 * calls putUpdateInfo. That call wipes the cached MatesModel rows, resets to page 1 and queues a
 * GET_MATES errand; afterServerResponse and the PARSED_MATES event then refresh the adapter and
 * hide the spinners. Scrolling near the end asks loadMoreDataFromApi for the next page, bounded by
 * the server total held in the static totalCounter. Static helpers reach the live fragment through
 * the one-slot store, so they act only while an instance has claimed it in onCreate or onResume.
 */
package us.talvotix.Activities.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.talvotix.Activities.Dialogs.SettingsPanel;
import us.talvotix.Activities.MainActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.SelectedMatesActivity;
import us.talvotix.Adapters.MatesListAdapter;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.IStoreBox;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.Scroll.EndlessScrollListener;

public class ContentMates extends Fragment implements RequestCallback {
    /**
     * Request code passed with each GET_MATES errand; afterServerResponse reacts only when this
     * code comes back.
     */
    private final static int MATE_QUERY = 4994;
    private List<MatesModel> listOfMates;
    private MatesListAdapter adapter;
    private boolean isManTheme;
    private SettingsPanel mSettingsPanel;
    /**
     * Last page requested, starting at 1; loadMoreDataFromApi advances it, and putUpdateInfo and
     * onResume reset it to 1.
     */
    private int pageForQuery = 1;
    /**
     * Zero means no date filter, and queryForServer then sends no DATE_FOR_FILM argument.
     */
    private long movieDate;
    private String movieRootId;
    /**
     * Server-reported total number of mates, static so every instance shares it; set by
     * setTotalCountResponse, reset to 0 on a forced reload in onResume, and decremented only while
     * positive when a mate is ignored or blocked.
     */
    private static int totalCounter = 0;

    private TextView tvYouNeedSet, tvDistance, tvAge, tvFemale, tvFavorites;
    private ImageView icon_gender, ivLogo;
    private ProgressBar progress_bar;
    private RelativeLayout rlBlock;
    /**
     * One-slot holder for the current instance. onCreate and onResume overwrite it and onDestroy
     * of that instance clears it.
     */
    private final static ContentMates[] store = new ContentMates[1];

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d("TalvoTix_LOG", "ContentMates.class -> onCreate()");
        // The theme is read only here, so a change of default sex shows only in a newly created
        // fragment.
        isManTheme = Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex());
        // Claiming the slot here lets the static helpers reach this instance before onResume runs,
        // which onCreateView's call to putUpdateInfo needs.
        store[0] = this;
        this.listOfMates = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("TalvoTix_LOG", "ContentMates.class -> onAttach()");

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Viewed Mates")
                .putContentType("Mates")
                .putContentId("mates-01"));

        //если это дочерняя активити, то нужно принять параметры
        Activity activity = this.getActivity();
        // onAttach runs before onCreate, so these values are in place by the time onCreateView may
        // start the first query.
        if(activity instanceof SelectedMatesActivity){
            this.movieDate = ((SelectedMatesActivity) activity).getMovieDate();
            this.movieRootId = ((SelectedMatesActivity) activity).getMovieRootId();
        } else {
            this.movieDate = 0;
            this.movieRootId = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TalvoTix_LOG", "ContentMates.class -> onCreateView()");
        //создаем Вью объект фрагмента из ранее созданного лейаута
        View viewFragment = inflateView(inflater, container);

        //проверяем наличие кэша, если не пустой, просто подгрузим его
        if(listOfMates != null && listOfMates.size() != 0) {
            setProgress(false);
        } else {
            // An empty list triggers a full reload from page 1, which also clears the cached rows.
            putUpdateInfo();
        }

        return viewFragment;
    }

    //запросить страницу с мейтами с сервера
    private void queryForServer(int pageForQuery){
        // Page 1 is sent with Action.REMOVE and later pages with Action.DO_ALL; later pages also
        // raise the touch-blocking overlay until afterServerResponse hides it.
        Log.d("TalvoTix_LOG", "ContentMates.class -> queryForServer() -> pageForQuery = " + pageForQuery);
        // setProgress is static and acts on the instance in store, which is not necessarily this
        // one.
        setProgress(true);
        //нужно очищать список кэша после первой
        QueueManager.Action action = pageForQuery == 1 ? QueueManager.Action.REMOVE : QueueManager.Action.DO_ALL;
        //во время загрузки следующей страницы покажем вечно спиннер на весь экран
        if(pageForQuery != 1) showTempSpinner(true);
        // All arguments are strings: the page number, the movie date formatted with Constants'
        // date format when non-zero, and the root id when non-empty.
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("PAGE_MATES", String.valueOf(pageForQuery));
        //если просматриваемый фрагмент дочернего активити, то нужно передать и дополнительные параметры
        if(movieDate != 0) arguments.put("DATE_FOR_FILM",
                Constants.getSimpleDateFormat().format(movieDate));
        if(!TextUtils.isEmpty(movieRootId)) arguments.put("ROOT_ID", movieRootId);

        // The errand is created and not kept; its result comes back through afterServerResponse
        // with MATE_QUERY as the code.
        new Errand(QueueManager.CallType.GET_MATES, action, this, MATE_QUERY, arguments);
    }

    //показать во весь экран спиннер, чтоб пользователь не мог взаимодействовать с приложением
    private void showTempSpinner(boolean isShow){
        Log.d("TalvoTix_LOG", "ContentMates.class -> showTempSpinner() -> isShow = " + isShow);
        // rlBlock is null before inflateView runs, so an early call does nothing.
        if (rlBlock != null) rlBlock.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container){
        Log.d("TalvoTix_LOG", "ContentMates.class -> inflateView()");

        int heightHideView;

        //возвращаем вью
        View rootView = inflater.inflate(R.layout.mates_list_page, container, false);

        Resources res = this.getActivity().getResources();

        //панель настроек
        mSettingsPanel = new SettingsPanel(this.getActivity(), rootView);

        //инициализируем список мейтов
        ListView mListView = (ListView) rootView.findViewById(R.id.listView);
        //назначаем разделительную линию в зависимости от темы
        mListView.setDivider(res.getDrawable(isManTheme
                ? R.drawable.divider_man_mates : R.drawable.divider_gray));
        // setDivider resets the divider height from the drawable, so the 1-pixel height has to be
        // set after it.
        mListView.setDividerHeight(1);
        // The adapter wraps listOfMates, the list created in onCreate.
        adapter = new MatesListAdapter(listOfMates, getActivity());
        mListView.setAdapter(adapter);

        //задний фон
        LinearLayout rlMatesPage = (LinearLayout) rootView.findViewById(R.id.rlMatesPage);
        rlMatesPage.setBackgroundDrawable(res.getDrawable(isManTheme
                ? R.color.man_movie_details_background : R.color.woman_background));
        tvYouNeedSet = (TextView) rootView.findViewById(R.id.tvYouNeedSet);
        //в зависимости от колличества мейтов прячем\отображаем табличку
        if (adapter.getCount() > 0){tvYouNeedSet.setVisibility(View.VISIBLE);}
        else {tvYouNeedSet.setVisibility(View.GONE);}

        icon_gender = (ImageView)rootView.findViewById(R.id.icon_gender);
        ivLogo = (ImageView) rootView.findViewById(R.id.ivLogo);

        ImageView ivManBackground = (ImageView) rootView.findViewById(R.id.iv_man_background);
        ivManBackground.setVisibility(isManTheme ? View.VISIBLE : View.GONE);

        //элементы нижней панели
        tvDistance = (TextView)rootView.findViewById(R.id.tvDistance);
        tvAge = (TextView)rootView.findViewById(R.id.tvAge);
        tvFemale = (TextView)rootView.findViewById(R.id.tvFemale);
        tvFavorites = (TextView)rootView.findViewById(R.id.tvFavorites);
        progress_bar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        //верняя часть слушателя прокрутки
        RelativeLayout hideView =
                (RelativeLayout) rootView.findViewById(R.id.layout_button_filter_bar);
        // getDimension returns pixels, truncated here to int; this height and the 15 are handed as
        // given to EndlessScrollListener together with the bar it hides.
        heightHideView = (int) getResources().getDimension(R.dimen.contentMates_valueInPixels);
        mListView.setOnScrollListener(new EndlessScrollListener(hideView, 15, heightHideView) {
            @Override
            public boolean onLoadMore(final int page, final int totalItemsCount) {
                // Only the item count is used; the listener's page number is ignored because
                // pageForQuery tracks pages in this class.
                loadMoreDataFromApi(totalItemsCount);
                return true;
            }
        });

        //глухой блок (полупрозрачный экран в крайних случаях во время загрузки следующей страницы)
        rlBlock = (RelativeLayout) rootView.findViewById(R.id.rlBlock);
        // The listener consumes every touch, so while rlBlock is visible nothing underneath
        // responds.
        rlBlock.setOnTouchListener((v, event) -> true);

        return rootView;
    }

    // Append the next page of data into the adapter
    public void loadMoreDataFromApi(int totalItemsCount) {
        //догружаем из базы, если еще есть
        if(totalItemsCount < totalCounter){
            //чтоб не запрашивать лишние страницы
            int pageCount = totalCounter % 50 > 0 ? totalCounter/50+1 : totalCounter/50;
            // pageCount is totalCounter divided by 50 rounded up: with 120 mates, 120 % 50 = 20,
            // so pageCount is 3. From page 2 the next request is page 3, and at page 3 the check 4
            // <= 3 fails and nothing is sent. While totalCounter is 0 the outer check fails, so no
            // further page is requested.
            if(pageForQuery + 1 <= pageCount) {
                pageForQuery++;
                //или если список обрезан, то загрузим еще раз.
                Log.d("TalvoTix_LOG", "ContentMates.class -> loadMoreDataFromApi() -> totalItemsCount = " + totalItemsCount);
                queryForServer(pageForQuery);
            }
        }
    }

    //отобразить на нижней панельке всю информацию о настройках
    public void setFilterState(){
        Log.d("TalvoTix_LOG", "ContentMates.class -> setFilterState()");
        // Returns early when the fragment is not added, since the code below reads resources
        // through getActivity().
        if(!isAdded()) return;

        UserModel userModel = UserModel.getCurrentUserModel();
        Resources res = this.getActivity().getResources();

        //отобразить данные о текущем фильтра на нижней панельке
        String distanceValue = String.valueOf((int) userModel.getFilterDistance()) + " "
                + res.getString(R.string.mi);
        // The distance is truncated to int, so 25.7 shows as 25 plus the mi string; anything from
        // 100 up is replaced by the single mi100 string.
        if(userModel.getFilterDistance() >= 100) distanceValue = res.getString(R.string.mi100);
        tvDistance.setText(distanceValue);
        tvAge.setText(userModel.getFilterMinAge() + " - " + userModel.getFilterMaxAge());

        //переключаем в зависимости от статуса favorites
        if(userModel.isFilterFavorites()){
            tvFavorites.setText(res.getString(R.string.favorites).toLowerCase());
            tvYouNeedSet.setText(res.getString(R.string.you_dont_have_any_favorite_mates_yet));

        } else {
            tvFavorites.setText(res.getString(R.string.all_mates).toLowerCase());
            tvYouNeedSet.setText(res.getString(R.string.you_need_mates));
        }

        // An empty gender filter shows the both-genders icon and text; "male" picks the male text
        // and icon, and any other non-empty value falls back to female.
        if(!TextUtils.isEmpty(userModel.getFilterGender())) {
            String genderString;
            //если в фильтре выбран мужской пол
            if("male".equals(userModel.getFilterGender()))
                genderString = res.getString(R.string.male).toLowerCase();
            else
                genderString = res.getString(R.string.female).toLowerCase();

            tvFemale.setText(genderString);

            Drawable genderIcon = res.getDrawable(
                    "male".equals(userModel.getFilterGender())?
                            R.drawable.ic_filter_male:
                            R.drawable.ic_filter_female);
            icon_gender.setBackgroundDrawable(genderIcon);

        }else {
            icon_gender.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_filter_gender_white));
            tvFemale.setText(res.getString(R.string.gender_both).toLowerCase());
        }
    }

    //сохранить информацию с сервера об общем количестве мейтов
    public static void setTotalCountResponse(int total){
        // Static, so the value outlives any one instance and bounds paging for whichever fragment
        // is current.
        totalCounter = total;
    }

    //очищает кэш в базе и запрашивает первую страницу с сервера
    public static void  putUpdateInfo() {
        Log.d("TalvoTix_LOG", "ContentMates.class -> putUpdateInfo()");
        // Does nothing when no instance holds the slot.
        if(store[0] != null) {
            ContentMates contentMates = store[0];
            try {
                //стираем все данные в базе, типа кэша
                MatesModel.deleteAll();
                //обновляем список
                contentMates.adapter.notifyDataSetChanged();
                //через фильтр показываем пользователю какая настройка
                contentMates.setFilterState();
                // The order matters: the cache is wiped and the adapter notified before page 1 is
                // requested, so stale rows disappear while the spinner shows.
                setProgress(true);
                //и обновляем с сервера.
                contentMates.pageForQuery = 1;
                contentMates.queryForServer(1);
            } catch (Exception e) {
                // Any exception in the sequence above sends the user to MainActivity in a fresh
                // task, clearing the back stack.
                Log.e("TalvoTix_LOG", String.valueOf(e.getMessage()));
                Intent intent = new Intent(contentMates.getContext(), MainActivity.class);
                //отправит пользователя на главную активити и очистит все фоновые активити
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentMates.getContext().startActivity(intent);
            }
        }
    }

    //показать или скрыть спиннер загрузки данных
    public static void setProgress(boolean isProgress){
        Log.d("TalvoTix_LOG", "ContentMates.class -> setProgress() -> isProgress = " + isProgress);
        if(store[0] != null) {
            ContentMates contentMates = store[0];

            if (isProgress) {
                contentMates.progress_bar.setVisibility(View.VISIBLE);
                contentMates.tvYouNeedSet.setVisibility(View.GONE);
                contentMates.ivLogo.setVisibility(View.GONE);
            } else {
                contentMates.progress_bar.setVisibility(View.INVISIBLE);
                contentMates.tvYouNeedSet.setVisibility(View.GONE);
                // When loading ends, the logo and the empty-list message appear only if there is
                // no adapter or it has no rows.
                if (contentMates.adapter == null || contentMates.adapter.getCount() == 0) {
                    contentMates.ivLogo.setVisibility(View.VISIBLE);
                    contentMates.tvYouNeedSet.setVisibility(View.VISIBLE);
                } else {
                    contentMates.ivLogo.setVisibility(View.GONE);
                    contentMates.tvYouNeedSet.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reclaims the slot in case another instance took it after this one's onCreate.
        store[0] = this;

        Log.d("TalvoTix_LOG", "ContentMates.class -> onResume()");

        //регистрируем фрагмент в эвент бас
        EventBus.getDefault().register(this);
        //отобразить данные фильтра
        setFilterState();
        if(mSettingsPanel != null) mSettingsPanel.setValues();
        //проверим на отметки изменения фильтра и/или необходимости перезагрузить кэш
        IStoreBox storeBox = TalvoTixSystem.getInstance().getStoreBox(this.getActivity());
        // Forced reloads from the store box flags apply only inside MoviesActivity. Both flags are
        // cleared first so the reload is not repeated on the next resume. totalCounter is zeroed,
        // so no later page is requested until a new total arrives.
        if(this.getActivity() instanceof MoviesActivity &&
                (storeBox.isInvalidateMatesFilterState() || storeBox.isNeedToUpdateMatesList())) {
            Log.d("TalvoTix_LOG", "ContentMates.class -> onResume() -> need to update");
            storeBox.setInvalidateMatesFilterState(false);
            storeBox.setNeedToUpdateMatesList(false);
            pageForQuery = 1;
            totalCounter = 0;
            putUpdateInfo();
        }
    }

    @Override
    public void onPause(){
        Log.d("TalvoTix_LOG", "ContentMates.class -> onPause()");
        //отключаем фрагмент от эвент бас
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    //обработчик событий
    public void onEvent(MessageEvent event){
        Log.d("TalvoTix_LOG", "ContentMates.class -> onEvent() -> event = " + event.message);
        //мейты загружены в базу
        if("PARSED_MATES".equals(event.message)){
            adapter.notifyDataSetChanged();
            if(adapter.getCount() == 0){tvYouNeedSet.setVisibility(View.VISIBLE);}
            else{tvYouNeedSet.setVisibility(View.GONE);}
            setProgress(false);
        }
        if("WE_NEED_UPDATE_MATES_LIST".equals(event.message)){
            startUpdateInMainThread();
        }
        if("INFO_MAY_CHANGED".equals(event.message)){
            adapter.notifyDataSetChanged();
        }
        //если мейт проигнорирован
        if("IGNORED_MATE".equals(event.message)){
            // The total drops by one to keep the paging bound in step with one fewer mate, then
            // the list reloads from page 1.
            if(totalCounter > 0) totalCounter--;
            startUpdateInMainThread();
        }
        //блокировка мейта
        if("BLOCK_MATE".equals(event.message) && !TextUtils.isEmpty(event.stringValue)){
            //отправляем игнор
            Calls.getInstance().changeMateStatus(event.stringValue, Constants.CHANGE_MATE_STATUS.IGNORE);
            // After the IGNORE status is sent, the count and reload follow as for IGNORED_MATE; a
            // BLOCK_MATE message without a stringValue is skipped entirely.
            if(totalCounter > 0) totalCounter--;
            startUpdateInMainThread();
        }
    }

    private void startUpdateInMainThread(){
        // Events may arrive off the main thread, and putUpdateInfo touches views, so it is posted
        // to the UI thread in that case and run directly otherwise.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            putUpdateInfo();
        } else {
            this.getActivity().runOnUiThread(ContentMates::putUpdateInfo);
        }
    }

    //обновить адаптер
    public static void notifyDataSetChanged(){
        Log.d("TalvoTix_LOG", "ContentMates.class -> notifyDataSetChanged()");
        // Checks the adapter too, since it exists only after inflateView.
        if(store[0] != null && store[0].adapter != null) {
            store[0].adapter.notifyDataSetChanged();
            setProgress(false);
        }
    }

    public static ContentMates getContentMates(){
        Log.d("TalvoTix_LOG", "ContentMates.class -> getContentMates()");
        // Returns null when no instance holds the slot.
        if(store[0] != null) return store[0];

        return null;
    }

    @Override
    public void afterServerResponse(final int code, boolean replyStatus, final String message){
        Log.d("TalvoTix_LOG", "ContentMates.class -> afterServerResponse() -> replyStatus = " + replyStatus);
        // Only MATE_QUERY is handled. Whatever replyStatus says, the list is refreshed and both
        // the overlay and the progress spinner are hidden.
        switch (code) {
            case MATE_QUERY:
                adapter.notifyDataSetChanged();
                showTempSpinner(false);
                setProgress(false);
                break;
        }
    }

    @Override
    public void onDestroy(){
        //стираем все данные в базе, типа кэша
        Log.d("TalvoTix_LOG", "ContentMates.class -> onDestroy()");
        // Only the current instance clears the cache and the slot: an old instance ends after its
        // successor (a restarted task) has taken both over.
        if (store[0] == this) {
            MatesModel.deleteAll();
            store[0] = null;
        }

        super.onDestroy();
    }

    /**
     * Null until onCreateView has built the panel.
     */
    public SettingsPanel getSettingsPanel(){
        return mSettingsPanel;
    }
}
