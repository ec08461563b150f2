/*
 * Hosts the signed-in main screen: a toolbar, a bottom navigation bar with cameras, events and
 * profile tabs, and a multi-select action bar for the events list. Each tab selection runs
 * doAction, which swaps the fragment in the container and pushes a back stack entry named after
 * the tab position. Back presses pop those entries, and setBackStackFragmentElements then moves
 * the title and the selected tab to match. Tab titles and fragments are kept in two parallel lists
 * whose indexes are the tab positions, and the alerts listener inserts or removes the events tab
 * in both lists and in the bar together. A Realm change listener refreshes the unread-alerts badge
 * on the events tab.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.profile.MainProfileFragment;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.MultiActionFragmentCallback;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Main screen activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Callback handed to CamerasRepository; it reports whether alerts exist so the events tab can
     * be shown or hidden.
     */
    public interface OnHasAlertsListener{
        void onChange(boolean hasAlerts);
    }

    public static final int BOTTOM_NAV_CAMERAS_INDEX = 0;
    public static final int BOTTOM_NAV_EVENTS_INDEX = 1;
    public static final int BOTTOM_NAV_PROFILE_INDEX = 2;
    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Used only by updateEventsBadgeCount to count unread alerts; if it is null the badge is left
     * untouched.
     */
    private final AlertsDB alertsDB = Db.getAlertsDB();

    private AHBottomNavigation bottomNav;
    private AHBottomNavigationItem camerasNavItem;
    private AHBottomNavigationItem eventsNavItem;
    private AHBottomNavigationItem profileNavItem;

    /**
     * Static, so every MainActivity instance reuses these same three fragment objects rather than
     * making new ones.
     */
    private static final MainCamerasFragment camerasFragment = MainCamerasFragment.newInstance();
    private static final MainEventsFragment eventsFragment = MainEventsFragment.newInstance();
    private static final MainProfileFragment profileFragment = MainProfileFragment.newInstance();

    /**
     * Parallel to bottomNavigationBarFragments: index i of both lists is the tab at position i of
     * bottomNav, so any insert or remove must touch both lists and the bar at the same index.
     */
    private final List<String> bottomNavigationBarTitles = new ArrayList<>();
    private final List<Fragment> bottomNavigationBarFragments = new ArrayList<>();

    /**
     * The fragment last put in the container by doAction; the back handlers check it for
     * multi-select mode and onActivityResult forwards results to it.
     */
    private Fragment currentFragment;
    private TextView toolBarTitle;
    private ImageView backArrow;
    /**
     * Set by setBackStackFragmentElements just before it moves the selected tab, so the tab
     * listener skips doAction once and no new back stack entry is pushed for a tab change caused
     * by going back.
     */
    private boolean backStackProcess = false;
    private LinearLayout multiActionContainer;
    private RealmChangeListener<Realm> alertsRealmListener;
    private final OnHasAlertsListener hasAlertsListener = new OnHasAlertsListener() {
        @Override
        public void onChange(boolean hasAlerts) {
            // если тревоги пришли и не установлены
            // тогда показываем и добавляем
            if (hasAlerts){
                // Fewer than three fragments means the events tab was removed earlier. Both lists
                // get it back at index 1; the bar's item at index 1 (profile, after the remove
                // branch below) is removed and events then profile are appended, so the bar reads
                // cameras, events, profile again.
                if (bottomNavigationBarFragments.size() < 3) {
                    bottomNavigationBarTitles.add(BOTTOM_NAV_EVENTS_INDEX, getString(R.string.nav_events_title));
                    bottomNavigationBarFragments.add(BOTTOM_NAV_EVENTS_INDEX, eventsFragment);
                    bottomNav.removeItemAtIndex(BOTTOM_NAV_EVENTS_INDEX);
                    bottomNav.addItem(eventsNavItem);
                    bottomNav.addItem(profileNavItem);
                    updateEventsBadgeCount();
                }
            } else {
                // если тревог нет, тогда удаляем эту вкладку
                if (bottomNavigationBarTitles.contains(getString(R.string.nav_events_title))){
                    // Removing by value drops index 1 from both lists, leaving cameras, profile;
                    // the bar loses its item at index 1 so it matches. The badge update then finds
                    // eventsFragment absent and sets empty badge text at index 1.
                    bottomNavigationBarTitles.remove(getString(R.string.nav_events_title));
                    bottomNavigationBarFragments.remove(eventsFragment);
                    bottomNav.removeItemAtIndex(BOTTOM_NAV_EVENTS_INDEX);
                    updateEventsBadgeCount();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // если по какой то причине попали на данный активити и нет авторизации, то возвращаемся на логин
        if (!MobileRetrofitService.getInstance().isAuth()){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // хендлер для кнопки go back вне тулбара
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In multi-select mode on the events screen, back only leaves that mode and
                // touches neither the back stack nor the arrow.
                if (currentFragment instanceof MainEventsFragment){
                    MainEventsFragment fragment = ((MainEventsFragment) currentFragment);
                    if (fragment.isInMultiAction()){
                        fragment.switchMultiAction();
                        return;
                    }
                }

                // Counts here are taken before the pop below runs. With two entries or fewer the
                // pop leaves at most the root entry, so the arrow is hidden; in demo mode it stays
                // visible as the way out.
                if (getSupportFragmentManager().getBackStackEntryCount() < 3){
                    if (backArrow != null && !MobileRetrofitService.getInstance().isDemo()) {
                        backArrow.setVisibility(View.GONE);
                    }
                }

                // At the root entry in demo mode, back signs out: user data is removed and logout
                // runs instead of any pop.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    if (backArrow != null && MobileRetrofitService.getInstance().isDemo()) {
                        // Выход из demo
                        MetricaManager.getInstance().sendEvent("BackArrowFromDemo.RemoveUserData&Logout");
                        LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                        LoginActivity.logout(SYTATORApplication.getAppContext());
                        return;
                    }
                }

                // The root entry is never popped, so back at the root does nothing outside demo
                // mode. popBackStack only enqueues the pop, which is why
                // setBackStackFragmentElements reads the entry second from the top.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1){
                    getSupportFragmentManager().popBackStack();
                    setBackStackFragmentElements();
                }


            }
        });

        // инициализация подсказки тревоги
        Db.getAlertsRealm().addChangeListener(alertsRealmListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                updateEventsBadgeCount();
            }
        });

        // Установка прослушивателя изменений для тревог
        CamerasRepository.getInstance().resetCashTime();
        CamerasRepository.getInstance().setHasAlertsListener(hasAlertsListener);

        // сброс кэша даты/времени для получения алертов
        EventsManager.getInstance().resetCacheTime();
        // сброс фильтрации
        prefController.setEventsFilterProperties(null);

        // сброс кэша времени для проверки количества дней при которых тревоги есть
        ActiveDaysManager.Companion.getInstance().resetCacheTime();

        // Clears the stored choice to see app feedback later each time this screen is created,
        // before OnboardingManager checks whether feedback can be shown.
        prefController.setUserClickedShowLaterAppFeedback(false);

        // The manager gets this activity as its context before the check below runs.
        OnboardingManager.getInstance().setContext(this);
        OnboardingManager.getInstance().checkReadyToShowAppFeedback();

        // инициализация тулбара
        toolbarInit();

        // инициализация фрагментов, нужно делать обязательнов до инициализации нижней навигации
        createBottomNavigationItemsFragments();
        // инициализация нижней навигации
        bottomNavigationBarInit();
        // Opens the cameras tab, pushing the root back stack entry named "0", which the back
        // handlers never pop.
        doAction(BOTTOM_NAV_CAMERAS_INDEX);

        // мульти выделение
        multiActionContainerInit();
    }

    /**
     * Инициализация тулбара.
     */
    private void toolbarInit(){
        // toolBarTitle is looked up even without a toolbar, while backArrow and its click handler
        // exist only when the toolbar is present; otherwise backArrow stays null, which the back
        // callback checks for.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolBarTitle = findViewById(R.id.toolbar_title);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            backArrow = findViewById(R.id.toolbar_back_arrow);

            // In demo mode the arrow is visible from the start, even on the root cameras tab,
            // since pressing it there is how a demo session ends.
            if(MobileRetrofitService.getInstance().isDemo()) {
                backArrow.setVisibility(View.VISIBLE);
            } else {
                backArrow.setVisibility(View.GONE);
            }

            backArrow.setOnClickListener(view -> {

                // Same demo exit as the back callback. Otherwise the arrow leaves multi-select
                // mode on the events screen or calls onBackPressed, which goes through the
                // dispatcher to the callback registered in onCreate.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    if (backArrow != null && MobileRetrofitService.getInstance().isDemo()) {
                        // Выход из demo
                        MetricaManager.getInstance().sendEvent("BackArrowFromDemo.RemoveUserData&Logout");
                        LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                        LoginActivity.logout(SYTATORApplication.getAppContext());
                        return;
                    }
                }

                if (currentFragment instanceof MainEventsFragment){
                    if (((MainEventsFragment) currentFragment).isInMultiAction())
                        ((MainEventsFragment) currentFragment).switchMultiAction();
                    else {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
            });
        }
        // Empties the action bar's own title; the visible title is the separate toolBarTitle view.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");

    }

    /**
     * Установка текста в Toolbar.
     * @param title Заголовок Toolbar.
     */
    public void setToolBarTitle(String title){
        if (toolBarTitle != null)
            toolBarTitle.setText(title);
    }

    /**
     * Создания фрагментов.
     */
    private void createBottomNavigationItemsFragments(){
       // The order sets tab positions 0, 1 and 2 and must match the index constants and the item
       // order in bottomNavigationBarInit.
       bottomNavigationBarTitles.add(getString(R.string.nav_cameras_title));
       bottomNavigationBarFragments.add(camerasFragment);
       bottomNavigationBarTitles.add(getString(R.string.nav_events_title));
       bottomNavigationBarFragments.add(eventsFragment);
       bottomNavigationBarTitles.add(getString(R.string.nav_profile_title));
       bottomNavigationBarFragments.add(profileFragment);
    }

    /**
     * Инициализация нижней навигации.
     */
    private void bottomNavigationBarInit(){
        bottomNav = findViewById(R.id.bottom_navigation_bar);
        camerasNavItem = new AHBottomNavigationItem(getString(R.string.nav_cameras_title), R.drawable.ic_camera_bottom);
        eventsNavItem = new AHBottomNavigationItem(getString(R.string.nav_events_title), R.drawable.ic_events_bottom);
        profileNavItem = new AHBottomNavigationItem(getString(R.string.nav_profile_title), R.drawable.ic_profile_bottom);

        bottomNav.addItem(camerasNavItem);
        bottomNav.addItem(eventsNavItem);
        bottomNav.addItem(profileNavItem);

        bottomNav.setDefaultBackgroundColor(Color.parseColor("#FFFFFF"));
        bottomNav.setAccentColor(Color.parseColor("#26A9F2"));
        bottomNav.setInactiveColor(Color.parseColor("#8899AC"));

        bottomNav.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Consumes the one selection caused by setBackStackFragmentElements; returning
                // true keeps the tab selected without calling doAction.
                if (backStackProcess){
                    backStackProcess = false;
                    return true;
                }
                doAction(position);

                // For the cameras tab the bar is refreshed once more after 1000 ms, through a
                // Handler on the current thread's looper.
                if (position == BOTTOM_NAV_CAMERAS_INDEX) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomNav.refresh();
                        }
                    }, 1000);
                }
                return true;
            }
        });
    }

    /**
     * Задать подсказку фрагменту событий.
     */
    private void setEventsBadge(int count){

        // Returns quietly if called before bottomNavigationBarInit. The count is shown as decimal
        // text on tab position 1; for example, 7 becomes "7".
        if (bottomNav == null) return;

        AHNotification notification = new AHNotification.Builder()
                .setText(count + "")
                .setBackgroundColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow))
                .setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white))
                .build();
        bottomNav.setNotification(notification, BOTTOM_NAV_EVENTS_INDEX);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early because there was no login, since the listener is only
        // made after that check.
        if (alertsRealmListener != null)
            Db.getAlertsRealm().removeChangeListener(alertsRealmListener);
    }

    /**
     * Когда выбираешь фрагмент.
     * @param position позиция фрагмента.
     */
    private void doAction(int position) {

        // Positions past the end are ignored; once the events tab is removed the lists hold two
        // entries, so position 2 does nothing.
        if (position >= bottomNavigationBarFragments.size())
            return;

        if (bottomNavigationBarFragments.get(position) == null)
            return;

        if (toolBarTitle != null) {
            toolBarTitle.setText(bottomNavigationBarTitles.get(position));
        }

        // The arrow is shown on the events and profile tabs but never hidden here; hiding happens
        // in the back callback.
        if (position != BOTTOM_NAV_CAMERAS_INDEX)
            backArrow.setVisibility(View.VISIBLE);

        currentFragment = bottomNavigationBarFragments.get(position);

        // Each selection replaces the container and pushes an entry named with the position, e.g.
        // "1" for events; setBackStackFragmentElements reads these names back.
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container, currentFragment)
                .addToBackStack(String.valueOf(position))
                .commitAllowingStateLoss();
    }

    /**
     * Инициализация мульти выделения.
     */
    private void multiActionContainerInit() {
        multiActionContainer = findViewById(R.id.events_multi_action_container);

        TextView selectAll = findViewById(R.id.events_action_select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSelectAllViewInEvents();
            }
        });

        TextView delete = findViewById(R.id.events_action_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDeleteActionInEvents();
            }
        });

        TextView read = findViewById(R.id.events_action_read);
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReadActionInEvents();
            }
        });
    }

    /**
     * Выделить все в событиях.
     */
    private void doSelectAllViewInEvents() {
        // Index 1 holds the events fragment only while that tab exists; the instanceof check
        // decides whether anything is called. The delete and read handlers below use the same
        // lookup.
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if (fragment instanceof MultiActionFragmentCallback){
            ((MultiActionFragmentCallback) fragment).onSelectAllAction();
        }
    }

    /**
     * Кнопка удалить в событиях.
     */
    private void doDeleteActionInEvents() {
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if (fragment instanceof MultiActionFragmentCallback){
            ((MultiActionFragmentCallback) fragment).onDeleteAction();
        }
    }

    /**
     * Кнопка прочитано в событиях.
     */
    private void doReadActionInEvents() {
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if (fragment instanceof MultiActionFragmentCallback){
            ((MultiActionFragmentCallback) fragment).onReadAction();
        }
    }

    /**
     * Показать выбор выделения фрагмента.
     */
    public void showMultiActionView() {
        if (multiActionContainer != null)
            multiActionContainer.setVisibility(View.VISIBLE);
        // The bar is made INVISIBLE rather than GONE, so it keeps its space in the layout while
        // the action bar is shown.
        if (bottomNav != null)
            bottomNav.setVisibility(View.INVISIBLE);
    }

    /**
     * Скрыть выбор выделения фрагмента.
     */
    public void hideMultiActionView() {
        if (multiActionContainer != null)
            multiActionContainer.setVisibility(View.GONE);
        if (bottomNav != null)
            bottomNav.setVisibility(View.VISIBLE);
    }

    /**
     * Обновляет счетчик тревог.
     */
    private void updateEventsBadgeCount() {
        // The badge text is emptied when there are no unread alerts in the week range or the
        // events tab is absent; otherwise the badge shows the list size, e.g. "3" for three unread
        // alerts.
        if (alertsDB == null) return;
        List<?> alerts = alertsDB.findAllUnreadAlertsInWeekRange();
        if (alerts == null || alerts.isEmpty() || !bottomNavigationBarFragments.contains(eventsFragment))
            bottomNav.setNotification("", BOTTOM_NAV_EVENTS_INDEX);
        else
            setEventsBadge(alerts.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results arrive here and are passed to the fragment last chosen by doAction.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Установка заголовков фрагментов
     */
    private void setBackStackFragmentElements(){
        // Called right after popBackStack, which only enqueues the pop, so the count still
        // includes the entry being removed; entries - 2 is the one that will be on top. Example:
        // stack "0","1","2" gives 3 entries, index 1, tag "1", so the events title and tab are
        // restored.
        backStackProcess = true;
        int entries = getSupportFragmentManager().getBackStackEntryCount();
        String tag = getSupportFragmentManager()
                .getBackStackEntryAt(entries - 2)
                .getName();

        // Tags are the positions doAction used; each branch sets the title and selects the tab,
        // and the flag set above stops that selection from pushing a new entry.
        if (tag != null && tag.equals("0")){
            if(toolBarTitle != null) {
                toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_CAMERAS_INDEX));
                bottomNav.setCurrentItem(BOTTOM_NAV_CAMERAS_INDEX);
            }
        } else
        if (tag != null && tag.equals("1")){
            if(toolBarTitle != null) {
                toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_EVENTS_INDEX));
                bottomNav.setCurrentItem(BOTTOM_NAV_EVENTS_INDEX);
            }
        } else
        if (tag != null && tag.equals("2")){
            if(toolBarTitle != null) {
                // The profile tab is the last one: index 1 once the events tab has been removed.
                int profileIndex = bottomNavigationBarTitles.size() - 1;
                toolBarTitle.setText(bottomNavigationBarTitles.get(profileIndex));
                bottomNav.setCurrentItem(profileIndex);
            }
        }
    }
}
