/*
 * Plays one camera's live stream or recorded archive, either in a single main player or in a grid
 * of four player views, and drives everything around playback: the time ruler, the day's alert
 * list, calendar, speed and scale dialogs, PTZ buttons, a two-way microphone, screenshots and
 * video downloads. Start-up reads the camera and an optional archive start from the intent, builds
 * views and players, then asks for the day's recorded hours, which loads the alerts and may start
 * playback. Live and archive URLs are fetched asynchronously and handed to play(), which routes
 * them to whichever player activePlayer names. Many handlers share currentStartAlertTimestamp as
 * the playback position, and the ruler writes it too, so skips, downloads and dialogs start from
 * whatever it last held. Audio for the camera goes from a recording thread through mQueue to a
 * socket thread that needs a cloud ID and IP fetched first.
 */
package ru.sytator.mobile.sytator.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.CalendarDaysDecorator;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.SkipRoundedDrawable;
import ru.sytator.mobile.sytator.custom.TimeRuler;
import ru.sytator.mobile.sytator.custom.TimeSeekerListener;
import ru.sytator.mobile.sytator.custom.UpSelectorTimeView;
import ru.sytator.mobile.sytator.custom.datetimepicker.DateTimePickerDialog;
import ru.sytator.mobile.sytator.custom.datetimepicker.WheelsData;
import ru.sytator.mobile.sytator.custom.selectedtimepicker.SelectedTimePickerDialog;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;
import ru.sytator.mobile.sytator.ui.main.ActiveDaysManager;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.MultiViewCamerasListSheet;
import ru.sytator.mobile.sytator.ui.main.players.GiPlayer;
import ru.sytator.mobile.sytator.ui.main.players.GooglePlayer;
import ru.sytator.mobile.sytator.ui.main.players.OnChangePlayerStateListener;
import ru.sytator.mobile.sytator.ui.main.players.Player;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.adapters.CameraAlertListAdapter;
import ru.sytator.mobile.sytator.utils.adapters.ChangeTimeRulerScaleAdapter;
import ru.sytator.mobile.sytator.utils.adapters.ChangeVideoSpeedAdapter;
import ru.sytator.mobile.sytator.utils.adapters.OnClickEventListener;
import ru.sytator.mobile.sytator.utils.adapters.SpeedyLinearLayoutManager;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.mic.AudioDataReceivedListener;
import ru.sytator.mobile.sytator.utils.mic.RecordingThread;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import ru.sytator.mobile.sytator.utils.sockets.CameraSocketThread;

/**
 * Окно плеера. Окно воспроизведения камеры в онлайн/архиве.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Slot numbers 0 to 3 are also the indexes into multiViewPlayers and the keys of
     * multiViewCamerasMap, so get(PLAYER_03) is the third view added in initPlayers. PLAYER_MAIN
     * is 5, outside that range, so the switch statements can tell the main player apart from any
     * grid slot.
     */
    private static final int PLAYER_01 = 0;
    private static final int PLAYER_02 = 1;
    private static final int PLAYER_03 = 2;
    private static final int PLAYER_04 = 3;
    private static final int PLAYER_MAIN = 5;
    // Адаптеры списков скорости воспроизведения архива и масштаба линии времени
    private ChangeVideoSpeedAdapter speedAdapter;
    /**
     * Adapter for the ruler scale dialog; it is kept for the whole activity so the highlighted row
     * survives between openings of the dialog.
     */
    private ChangeTimeRulerScaleAdapter timeRulerScaleAdapter;
    // Линия времени для архива
    private TimeRuler timeRuler;
    /**
     * Day-of-week and day-number labels on the calendar button, filled by setCalendarViewDate in
     * the camera's time zone.
     */
    private TextView calendarBtnDayWeek;
    private TextView calendarBtnDayNumber;
    private CameraAlertListAdapter alertsAdapter;
    private LinearLayoutManager alertsLayoutManager;
    /**
     * One scroller reused for every animated scroll of the alert list; initEventsAdapter makes it
     * snap the target row to the top of the list.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * Shimmer placeholder over the alert list; showSkeleton runs when a day's alerts start loading
     * and hideSkeleton when the load returns, stops or is skipped.
     */
    private SkeletonScreen skeletonScreen;
    /**
     * Bottom sheet with the user's cameras; picking one makes it current and, in grid mode,
     * assigns it to the active slot.
     */
    private MultiViewCamerasListSheet multiViewCamerasListSheet;
    private RelativeLayout headerContainer;
    // Контейнер с кнопками управления
    private RelativeLayout controlsContainer;
    private RelativeLayout twoWayMicContainer;
    private ImageView twoWayMicBtn;
    private TextView twoWayMicLabel;
    private TextView toolbarTitle;
    private ImageView muteBtn;
    private ImageView skipBackBtn;
    private ImageView skipForwardBtn;
    private ImageView nextBtn;
    private ImageView prevBtn;
    private ImageView showPtzControlsBtn;
    private ImageView micBtn;
    private ImageView playBtn;
    private TextView speedChangeBtn;
    private TextView changeVideoQualityBtn;
    private TextView liveBtn;
    private ImageView saveByRange;
    // Лист событий с камеры
    private RecyclerView alertsViewRv;
    private TextView alertsListEmpty;
    // Контейнеры с кнопками управления PTZ
    private RelativeLayout ptzCameraZoomInOutContainer;
    private RelativeLayout ptzCameraControllersContainer;
    /**
     * Wrapper of the main player; setVideoViewRectangle gives it a 16:9 ratio when controls move
     * up.
     */
    private ConstraintLayout mainPlayerContainer;
    private ConstraintLayout multiViewPlayersContainer;
    private ConstraintLayout cameraMainConstraintLayout;
    /**
     * Snapshot of the root layout's constraints taken in viewInit before any fullscreen change;
     * setPlayerViewNormal reapplies it to undo the fullscreen layout.
     */
    private ConstraintSet mainConstraintSet;
    // Контейнер тулбара
    private View toolBarContainer;
    // Контейнер для вью главного плеера
    private FrameLayout playerLayout;
    // Экранные области для Skip (перемотки)
    private FrameLayout leftSkipArea;
    private FrameLayout rightSkipArea;
    private TextView leftSkipText;
    private TextView rightSkipText;
    private ProgressBar mainPlayerProgressBar;
    /**
     * Main player built by setupMainPlayer from the camera's saved player type and rebuilt when
     * grid mode is left, so its class can differ from one camera to the next.
     */
    private Player mainPlayer;
    /**
     * Saved player type: 0 builds a GiPlayer, any other value a GooglePlayer;
     * setCurrentProgressColor also picks its colour from this value.
     */
    private int playerType;
    /**
     * Multiplier for the quick-skip step, 1 by default and 2 when double taps repeat on the same
     * side within RESET_INTERVAL.
     */
    private int skipMultiplier = 1;
    /**
     * Two taps less than 300 ms apart count as a double tap in prepareSkip.
     */
    private static final long DOUBLE_CLICK_INTERVAL = 300;
    /**
     * When more than 2000 ms have passed since the last performed skip, prepareSkip drops the
     * multiplier back to 1.
     */
    private static final long RESET_INTERVAL = 2000;
    /**
     * Time of the previous tap on a skip area, double or not; each tap updates it.
     */
    private long lastClickTime = 0;
    /**
     * Time of the last performed quick skip, compared with RESET_INTERVAL.
     */
    private long lastActionTime = 0;
    // Список плееров мультивида
    private final List<CustomPlayerView> multiViewPlayers = new ArrayList<>();
    // Словарь хранит камеры которые назначены на плееры
    private final HashMap<Integer, CameraInfo> multiViewCamerasMap = new HashMap<>();
    // Последние live-ссылки по devcode
    private final HashMap<String, String> lastLiveUrlsMap = new HashMap<>();
    // Переменные состояния главного и массива плееров
    private boolean isFullScreen;
    /**
     * True plays the live URL as returned; false appends "_mobile" to it in playLiveUrl.
     * setVideoQuality rederives it from the saved quality label.
     */
    private boolean isFullHD = true;
    /**
     * Set by the intent's start time, a calendar pick or a successful archive URL; cleared as soon
     * as live playback is requested.
     */
    private boolean isArchivePlay;
    /**
     * True while the archive plays through the speed URL; ruler selections then rebuild that URL
     * at the current speed instead of asking for a normal archive URL.
     */
    private boolean isSpeedUrlPlay;
    private boolean isMultiViewShow;
    private boolean isMicContainerShown = false;
    // Сокетное соединение для передачи звука с микрофона на камеру
    private CameraSocketThread mCameraThread;
    /**
     * Cloud ID and IP of the current camera, filled by getCloudDetailsForMicrophone; prepareMic
     * offers the microphone only once mCloudID is set.
     */
    private String mCloudID;
    private String mCloudIP;
    // Время когда началось воспроизведение архива
    private long currentStartAlertTimestamp;
    // Продолжительность текущего воспроизведения
    private long currentAlertDuration;
    // Контроллер для работы с сохранением настроек
    private final PreferencesController prefController = PreferencesController.getInstance();
    // Контроллер звука
    private final AudioManager audioManager = (AudioManager) SYTATORApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    // Позиция события из адаптера
    private int currentAlertPosition;
    /**
     * Highlighted row in the speed dialog; 0 is normal speed and is restored by
     * setDefaultPlaybackSpeedUI.
     */
    private int videoSpeedAdapterPosition;
    // Позиция в адаптере масштаба Ruler
    private int timeRulerScaleResolutionAdapterPosition;
    private boolean isAudioEnable = true;
    // Текущая скорость просмотра архива
    private int playbackSpeed = 1;
    /**
     * Side of the previous double tap, true for left; single taps do not change it.
     */
    private boolean lastSkipSide = false;
    // Скрывает экранную область для перемотки по жесту QuickSkip
    private final Runnable hideLeftRunnable = () -> leftSkipArea.setVisibility(View.GONE);
    private final Runnable hideRightRunnable = () -> rightSkipArea.setVisibility(View.GONE);
    /**
     * Dialogs kept so the adapter listeners can dismiss them after a pick; each is null until its
     * dialog has been shown once.
     */
    private AlertDialog changeVideoSpeedDialog;
    private AlertDialog changeTimeRulerScaleResolutionDialog;
    // количество повторов в случае ошибки
    private int mErrorRetryCount = 0;
    /**
     * Set when a day with archive is picked in the calendar; the next alert load then starts that
     * day's first alert, or the archive, and clears it.
     */
    boolean onClickToCalendarDate = false;
    /**
     * Tells the next active-day result to move the start to the day's first active timestamp
     * instead of the requested time; cleared after one use.
     */
    boolean fromCalendar = false;
    // Идентификатор загрузки в DownloadManager
    private long downloadID;
    /**
     * Value of the "source" extra; "events" keeps the requested alert for playback, and
     * onLiveClicked blanks it so later loads play nothing on their own.
     */
    private String sourceStartThisActivity;
    // Пришли из PUSH
    private boolean fromPush;
    // Нужно для закрытия этого окна
    private boolean backFromPush;
    // Подписки Rx
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    // Текущий активный день для этой камеры
    private static ActiveDaysManager.ActiveDay currentActiveDay;
    // Состояния работы микрофона

    private boolean isRecorded;
    /**
     * True after startAudioRecordingSafe and false after stopAudioRecordingSafe; onPause uses it
     * to stop a talk in progress.
     */
    private boolean isAudioRecorded;
    /**
     * Whether the last loaded day had at least one alert; it decides the control layout, the next
     * and previous arrows and the list's visibility.
     */
    private boolean hasAlerts;
    private boolean showPtzControls;
    /**
     * Becomes true after the camera sheet got a non-zero height, so the measurement runs only
     * until it succeeds once.
     */
    private boolean isAlreadyGetHeight;
    // Может ли обновить лист событий (Нужно для быстрых кликов)
    private boolean readyToRefreshAlerts = true;
    /**
     * Static slot that receives play, pause, audio, screenshots and the progress bar: -1 until
     * onCreate sets PLAYER_MAIN, then PLAYER_MAIN or a grid slot.
     */
    private static int activePlayer = -1;
    // адрес потока
    private String currentStreamURL;
    // Уровень громкости
    private int streamVolume;
    private int lastStreamVolume;
    private String devcode;
    private CameraInfo cameraInfo;
    /**
     * Saved quality label for the camera such as "FHD", "HD" or "SD"; only "FHD" and "HD" count as
     * full quality.
     */
    private String videoQuality;
    // Число попыток плеера если он завис (используется в ошибках)
    private static final int ERROR_RETRIES = 5;
    /**
     * Step of the skip buttons in milliseconds, 15 s.
     */
    private static final int FIFTEEN_SECONDS = 15000;
    /**
     * One hour in milliseconds, 3 600 000, the default archive length requested when no alert
     * length is known.
     */
    private static final int ONE_HOUR = 3600 * 1000;

    /**
     * Audio chunks travel from the recording callback into this queue, which
     * startAudioRecordingSafe hands to the socket thread that sends them.
     */
    private final Queue<byte[]> mQueue = new LinkedList<>();

    /**
     * Each chunk is copied into a new array, so the queued bytes are separate from the array the
     * recorder passed in.
     */
    private final AudioDataReceivedListener mAudioListener = new AudioDataReceivedListener() {
        @Override
        public void onAudioDataReceived(byte[] data) {
            byte[] newData = new byte[data.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            // CameraSocketThread polls the queue on its own thread, also inside synchronized.
            synchronized (mQueue) {
                mQueue.offer(newData);
            }
        }
    };

    /**
     * Row 0 stops speed playback and replays the current alert at normal speed; any other row
     * reads the speed at that index from R.array.playback_speeds and the label at the same index
     * from playback_speeds_strings, so both arrays must keep the same order and length.
     */
    private final ChangeVideoSpeedAdapter.ChangeSpeedListener videoSpeedListener = new ChangeVideoSpeedAdapter.ChangeSpeedListener() {
        @Override
        public void onClick(int index) {
            if (index == 0) {
                playCurrentSelectorAlert();
                changeVideoSpeedDialog.dismiss();
            } else {
                videoSpeedAdapterPosition = index;
                // The speed is applied before playSpeedUrl, which puts it into the URL; for
                // example index 2 uses the third value of the array.
                playbackSpeed = getResources().getIntArray(R.array.playback_speeds)[index];
                playSpeedUrl();
                speedChangeBtn.setText(getResources().getStringArray(R.array.playback_speeds_strings)[index]);
                changeVideoSpeedDialog.dismiss();
            }

        }
    };

    /**
     * The chosen index selects a value from R.array.scale_resolutions; the index is remembered so
     * the dialog scrolls to it the next time it opens.
     */
    private final ChangeTimeRulerScaleAdapter.ScaleResolutionListener scaleResolutionListener = new ChangeTimeRulerScaleAdapter.ScaleResolutionListener() {
        @Override
        public void onClick(int index) {
            timeRulerScaleResolutionAdapterPosition = index;
            timeRuler.setScaleResolution(getResources().getIntArray(R.array.scale_resolutions)[index]);
            changeTimeRulerScaleResolutionDialog.dismiss();
        }
    };
    /**
     * Handles taps, downloads and deletes from the alert list rows.
     */
    private final OnClickEventListener onClickEventListener = new OnClickEventListener() {
        @Override
        public void onClick(int position) {
            playSelectedAlert(position);
            // Any manual alert pick returns playback to normal speed.
            setDefaultPlaybackSpeedUI();
        }

        @Override
        public void onDownloadClick(Alert alert) {
            // From Android 10 hasStoragePermission returns true and the video is saved at once; on
            // older versions the storage permission is requested first.
            if (hasStoragePermission()) {
                saveAlertVideo(alert);
            } else {
                showPermissionDialogIfNeed(alert);
            }
        }

        @Override
        public void onDeleteClick(Alert alert) {
            // Demo accounts cannot delete; they get a toast and no request is sent.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                return;
            }
            MetricaManager.getInstance().sendEvent("Player.Event.ClickDelete");
            // The delete request takes a map from devcode to alerts; here it carries the one alert
            // under its own camera's devcode.
            HashMap<String, ArrayList<Alert>> ids = new HashMap<>();
            ArrayList<Alert> alerts = new ArrayList<>();
            alerts.add(alert);
            ids.put(alert.getDevcode(), alerts);
            sendRequestToDelete(ids, alert);
        }
    };
    /**
     * Shared by the main player and all four grid views, so a callback from any of them acts on
     * the activity's current camera and state.
     */
    private final OnChangePlayerStateListener onChangePlayerStateListener = new OnChangePlayerStateListener() {

        @Override
        public void playComplete() {
            // When a clip ends, the ruler moves to its next alert section and chooses what plays
            // next.
            if (timeRuler != null) {
                timeRuler.playNextAlertSection();
            }
        }

        @Override
        public void playLive() {
            playLiveUrl();
        }

        @Override
        public void playArchive() {
            playArchiveUrl();
        }

        @Override
        public void onIsPlaying() {
            hideVideoProgressBar();
        }

        @Override
        public void onSuccessSaveScreenshot() {
            // A successful screenshot shows a toast and plays the platform's shutter sound.
            Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.screenshot_save_success), Toast.LENGTH_SHORT).show();
            MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);
        }

        @Override
        public void onFailSaveScreenshot() {
            Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.screenshot_save_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAlternativePlay() {
            // Only live playback switches stream mode; archive playback ignores this callback.
            if (isArchivePlay) {
                return;
            }
            // Mode 1 makes playLiveUrl ask for the HLS form of the URL; it reads the mode at its
            // first line, so the request below uses it, and the mode is reset to 0 two seconds
            // later for later requests.
            prefController.saveVideoStreamModeForCamera(devcode, 1);
            playLiveUrl();
            // A Handler built without a looper uses the calling thread's looper, so the reset runs
            // on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    prefController.saveVideoStreamModeForCamera(devcode, 0);
                }
            }, 2000);
        }

        @Override
        public void handleSkip(int skipNumber, boolean isLeft) {
            prepareSkip(skipNumber, isLeft);
        }

    };
    /**
     * Listens for finished downloads and reacts only to the one enqueued last by saveVideoByRange.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // downloadID holds only the latest id, so when two downloads run the first one
            // finishes without a toast; an intent without the extra gives -1 and matches nothing
            // enqueued.
            if (downloadID == id) {
                Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                MetricaManager.getInstance().sendEvent("Player.DownloadVideoByRangeOnDevice.Complete");
            }
        }
    };

    /**
     * The flags make repeated activate or deactivate calls do nothing, so recording is started and
     * stopped once per press.
     */
    private final MicListener micListener = new MicListener() {
        @Override
        public void onMicActivated() {
            if (!isAudioRecorded) {
                startAudioRecordingSafe();
            }
        }

        @Override
        public void onMicDeactivated() {
            if (isAudioRecorded) {
                stopAudioRecordingSafe();
            }
        }
    };
    private RecordingThread mRecordingThread;
    private boolean isMicEnable = false;

    /**
     * Callbacks from the hold-to-talk button to start and stop sending microphone audio.
     */
    interface MicListener {
        void onMicActivated();

        void onMicDeactivated();
    }

    /**
     * Start-up order matters: the camera must be set before viewInit and initPlayers read it,
     * views must exist before refreshUi, and the day data request comes last because its callback
     * touches the list, ruler and players.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Регистрируем ресиверы
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Получаем переданные значения времени воспроизведения, если они есть
        // The ruler's clock thread also writes currentStartAlertTimestamp (on the ruler's day, still
        // today until it gets this one below), so the intent's start is kept here as well.
        long startOf = Objects.requireNonNull(getIntent().getExtras()).getLong("startOf", 0);
        currentStartAlertTimestamp = startOf;
        // Archive length in milliseconds; 0 when the intent has none.
        currentAlertDuration = Objects.requireNonNull(getIntent().getExtras()).getLong("duration", 0);
        // Автоматически переход на Архив, если известно начало алерта
        isArchivePlay = currentStartAlertTimestamp > 0;
        // Устанавливаем текущую камеру и devcode для видео запроса и для Ruler
        setCurrentCamera(Objects.requireNonNull(getIntent().getParcelableExtra("camera_info")));
        // The main player is made active before players exist, so every play, audio and progress
        // call from start-up targets mainPlayer.
        activePlayer = PLAYER_MAIN;
        // Инициализация всех элементов окна

        viewInit();
        // Инициализируем плееры
        initPlayers();
        // По умолчанию мультивид скрыт
        hideMultiView();
        hideUserCamerasList();
        // Стартуем обновление интерфейса

        refreshUi();
        // Источник запуска активити
        sourceStartThisActivity = Objects.requireNonNull(getIntent().getExtras()).getString("source", "");
        // Получаем открыто ли активити из пуша
        fromPush = getIntent().getExtras().getBoolean("isFromPush", false);
        // fromPush is cleared once live playback starts, so its starting value is kept here to
        // decide where back leads.
        backFromPush = fromPush;
        // Устанавливаем информацию для установки "Сегодня" и времени
        setTimeRulerTodayStatus();
        // The ruler points at the requested archive start or at now in the camera's time zone.
        setTimeRulerSelectorTime(isArchivePlay ? startOf : getNowTime());
        // Пробуем получить список доступных для архива событий в соответствии со временем
        getAvailableDaysAndHoursWithRecord(isArchivePlay ? startOf : getNowTime());
        // Проверяем требуется ли нам воспроизводить последнее с архива
        if (sourceStartThisActivity.equals("events") || fromPush) {
            // Таким образом если приходим из событий или push, то нам нужно из текущего
            // Времени и дня восстановить то когда нужно начать проигрывание архива
            currentStartAlertTimestamp = startOf;
            // With startOf 0, getCalendarSelectedDay falls back to today, so the label and ruler
            // show the current day.
            setCalendarViewDate(getCalendarSelectedDay());
            if (timeRuler != null) {
                timeRuler.setCurrentCalendar(getCalendarSelectedDay());
            }
        } else {
            // Иначе воспроизводим онлайн
            onLiveClicked();
        }
    }

    /**
     * Rederives controls and layout from the current camera and flags; it runs after camera
     * switches, alert loads and sheet closes, so it must stay cheap and repeatable.
     */
    private void refreshUi() {
        setVideoQuality();
        // The microphone is hidden during archive and, below, for any camera without radio, which
        // also turns the microphone off.
        micBtn.setVisibility(isArchivePlay ? View.GONE : View.VISIBLE);
        setAudioStreamVolume();
        if (!cameraInfo.isRadioEnabled()) {
            isMicEnable = false;
            micBtn.setVisibility(View.GONE);
        }
        setTimeRulerSelectorTime(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
        setTimeRulerTimeZone(Utils.getCameraTimeZone(devcode));
        // В грид-режиме или при наличии событий поднимаем контролы
        if (isMultiViewShow) {
            setVideoViewRectangle();
            controlsGoUp();
        } else {
            if (hasAlerts) {
                setVideoViewRectangle();
                controlsGoUp();
            } else {
                controlsGoDown();
            }
        }
    }

    // Кэшируем вью в активити
    private void viewInit() {
        // Binds views and listeners; cameraInfo and devcode must already be set because visibility
        // and ruler setup read them.
        headerContainer = findViewById(R.id.controls_container_top);
        controlsContainer = findViewById(R.id.controls_container);
        calendarBtnDayWeek = findViewById(R.id.calendar_btn_day_of_week);
        calendarBtnDayNumber = findViewById(R.id.calendar_btn_day_number);
        LinearLayout calendarBtnContainer = findViewById(R.id.calendar_btn_container);
        // Calendar and download buttons show only when the opening camera's tariff includes
        // archive.
        calendarBtnContainer.setVisibility(cameraInfo.hasTariffWithArchive() ? View.VISIBLE : View.GONE);
        calendarBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility above is decided once for the opening camera, so after a grid switch
                // the current camera may lack archive and is stopped here with a toast.
                if (!cameraInfo.hasTariffWithArchive()) {
                    if (isMicContainerShown) {
                        hideMicContainer();
                    }
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.camera_do_not_has_archive, Toast.LENGTH_SHORT).show();
                    return;
                }
                showCalendar();
                setDefaultPlaybackSpeedUI();
            }
        });
        // The label starts at today in the camera's time zone.
        setCalendarViewDate(Calendar.getInstance(getCameraTimeZone()));
        saveByRange = findViewById(R.id.save_by_range_btn);
        saveByRange.setVisibility(cameraInfo.hasTariffWithArchive() ? View.VISIBLE : View.GONE);
        saveByRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasStoragePermission()) {
                    showDownloadVideoByRangeDialog();
                } else {
                    showPermissionDialogIfNeed(null);
                }
            }
        });
        playBtn = findViewById(R.id.camera_view_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayClicked();
            }
        });
        speedChangeBtn = findViewById(R.id.camera_view_speed_btn);
        speedChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlaybackSpeedDialog();
            }
        });
        liveBtn = findViewById(R.id.camera_view_live_btn);
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going live by hand resets the retry counter to ERROR_RETRIES.
                if (mErrorRetryCount != ERROR_RETRIES) {
                    mErrorRetryCount = ERROR_RETRIES;
                }
                onLiveClicked();
                // Live shows the top of the alert list, row 0.
                smoothScrollToPosition(0);
                if (timeRuler != null) {
                    timeRuler.setSkips(false);
                }
            }
        });
        // Both dialog adapters are created before setLastTimeRulerScaleResolution, which selects a
        // row in the scale adapter.
        speedAdapter = new ChangeVideoSpeedAdapter(videoSpeedListener);
        timeRulerScaleAdapter = new ChangeTimeRulerScaleAdapter(scaleResolutionListener);
        UpSelectorTimeView upSelectorTimeView = findViewById(R.id.up_selector_time_container);
        timeRuler = findViewById(R.id.camera_seek_bar);
        timeRuler.setTimeZone(cameraInfo);
        timeRuler.setUpSelectorTimeView(upSelectorTimeView);
        setTimeRulerTimeZone(Utils.getCameraTimeZone(devcode));
        // Restores the scale saved in preferences, if it is one of the values in
        // R.array.scale_resolutions.
        setLastTimeRulerScaleResolution();
        timeRuler.setHasArchive(cameraInfo.hasTariffWithArchive());
        timeRuler.setOnTimeSeekerListener(new TimeSeekerListener() {
            @Override
            public void onLongPress(int adapterPosition) {
                showChangeTimeRulerScaleResolutionDialog();
            }

            @Override
            public void onAlertSelect(Alert alert, int adapterPosition) {
                long startTime = alert.getStartTime();
                long endTime = alert.getEndTime();
                long duration = endTime - startTime;
                currentAlertPosition = adapterPosition;
                // Situation with one alert! It may start in hidden section of the last day.
                if (adapterPosition == 0) {
                    // Utils.calculateResultTimestamp derives the start from both ends of the alert
                    // in the camera's time zone.
                    currentStartAlertTimestamp = Utils.calculateResultTimestamp(startTime, endTime, getCameraTimeZone());
                } else {
                    currentStartAlertTimestamp = startTime;
                }
                currentAlertDuration = duration;
                setAdapterAlertIndex(adapterPosition);
                // In speed mode the speed URL is rebuilt from the new start and length at the
                // current speed; otherwise normal archive starts and the speed control goes back
                // to 1x.
                if (isSpeedUrlPlay) {
                    playSpeedUrl();
                } else {
                    onTimeSelect(startTime, duration);
                    setDefaultPlaybackSpeedUI();
                }
            }

            @Override
            public void lastAlertWasPlayed() {
                // Проигрываем онлайн и прокручиваем список, если архив закончился
                onLiveClicked();
                smoothScrollToPosition(0);
            }

            @Override
            public void onTimeSend(int currentTime, boolean isOnline, int selectedAdapterPosition) {
                if (isOnline) {
                    // Если ruler показывает онлайн зону, просто играем онлайн
                    onLiveClicked();
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.online_play), Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedAdapterPosition > -1) {
                        currentAlertPosition = selectedAdapterPosition;
                        setAdapterAlertIndex(selectedAdapterPosition);
                    }
                    if (isSpeedUrlPlay) {
                        playSpeedUrl();
                    } else {
                        prepareTimestampAndPlay(currentTime);
                        setDefaultPlaybackSpeedUI();
                    }
                }
            }

            @Override
            public void onArchiveEmpty() {
                onLiveClicked();
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.online_camera_do_not_has_archive, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickByTime() {
                showSelectedByTimeDialog();
            }

            @Override
            public void onUpdateTimeStamp(long timeStamp) {
                currentStartAlertTimestamp = timeStamp;
            }

        });
        // Кнопка изменения качества видеопотока, FHD/SD
        changeVideoQualityBtn = findViewById(R.id.change_video_quality);
        changeVideoQualityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo accounts cannot change quality.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Switching to SD needs a non-empty second URL on the camera; the choice is saved
                // per devcode and live is restarted with the "_mobile" suffix.
                if (isFullHD) {
                    if (TextUtils.isEmpty(cameraInfo.getUrl2())) {
                        Toast.makeText(CameraActivity.this, getString(R.string.camera_dont_has_sd_quality), Toast.LENGTH_LONG).show();
                    } else {
                        isFullHD = false;
                        changeVideoQualityBtn.setText("SD");
                        prefController.setVideoQuality(devcode, "SD");
                        playLiveUrl();
                        Toast.makeText(CameraActivity.this, getString(R.string.enable_sd_quality), Toast.LENGTH_LONG).show();
                    }

                } else {
                    isFullHD = true;
                    // Discount tariffs are labelled HD, others FHD; setVideoQuality treats both as
                    // full quality.
                    String videoQualityValue = cameraInfo.isDiscountTariff() ? "HD" : "FHD";
                    changeVideoQualityBtn.setText(videoQualityValue);
                    prefController.setVideoQuality(devcode, videoQualityValue);
                    playLiveUrl();
                    Toast.makeText(CameraActivity.this, getString(R.string.enable_hd_quality), Toast.LENGTH_LONG).show();

                }
            }
        });
        // Кнопка сохранения изображения
        ImageView screenshotButton = findViewById(R.id.camera_screenshot);
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Screenshots need Android 7 or newer; from Android 11 they are saved without
                // asking for storage permission, in between WRITE_EXTERNAL_STORAGE is requested
                // first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.ready_with_android_7), Toast.LENGTH_SHORT).show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        saveScreenShot();
                    } else {
                        PermissionListener granted = new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                MetricaManager.getInstance().sendEvent("Player.Shoot");
                                saveScreenShot();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.permission_memory_denied), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            }
                        };

                        // CompositePermissionListener passes each result to both listeners: the
                        // first saves on grant, the second is built with the storage explanation
                        // message.
                        PermissionListener custom = CustomDeniedPermissionListener.Builder.withContext(CameraActivity.this)
                                .withMessage(getString(R.string.enable_external_storage_image_text_long))
                                .build();

                        Dexter.withContext(SYTATORApplication.getAppContext())
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new CompositePermissionListener(granted, custom))
                                .check();
                    }
                }
            }
        });
        // One recording thread per activity; each chunk it reports goes through mAudioListener
        // into mQueue.
        mRecordingThread = new RecordingThread(mAudioListener);
        twoWayMicContainer = findViewById(R.id.two_way_mic_container);
        twoWayMicBtn = findViewById(R.id.two_way_mic);
        twoWayMicLabel = findViewById(R.id.two_way_label);
        // Кнопка включения двухстороннего микрофона
        micBtn = findViewById(R.id.camera_mic);
        micBtn.setVisibility(isArchivePlay ? View.GONE : View.VISIBLE);
        micBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each tap fetches the cloud ID and IP again; prepareMic runs when both arrive, so
                // the container can open before the hold-to-talk button is wired.
                getCloudDetailsForMicrophone(devcode);
                if (isMicContainerShown) {
                    hideMicContainer();
                } else {
                    showMicContainer();
                }
            }

        });
        // Кнопка отключения звука
        muteBtn = findViewById(R.id.camera_mute);
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Player.Mute");
                // setCurrentVolume reads isAudioEnable before the flip below, then the icon flips
                // and the new level is saved; with sound on, a tap sets the volume to 0 and stores
                // 0 for the camera.
                setCurrentVolume();
                setAudioEnableBtnState(!isAudioEnable);
                saveVolumeState();
            }
        });
        // Обработчик нажатия на кнопку вперед
        nextBtn = findViewById(R.id.next_alert_button);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeRuler != null) {
                    // Next and previous turn off timestamp play and skip mode before moving
                    // between alerts, the opposite of goSkip.
                    timeRuler.setPlayForTimestamp(false);
                    timeRuler.setSkips(false);
                    timeRuler.playNextAlertSection();
                }
                setDefaultPlaybackSpeedUI();
            }
        });

        prevBtn = findViewById(R.id.prev_alert_button);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeRuler != null) {
                    timeRuler.setPlayForTimestamp(false);
                    timeRuler.setSkips(false);
                    timeRuler.playPrevAlertSection();
                }
                setDefaultPlaybackSpeedUI();
            }
        });
        // Перемотка вперед Skip вперед
        skipForwardBtn = findViewById(R.id.skip_forward_button);
        skipForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Перемещаем значение на время перемотки
                currentStartAlertTimestamp += FIFTEEN_SECONDS;
                // goSkip makes the ruler click the shifted time, and the ruler decides what to
                // play there.
                goSkip();
            }
        });

        skipBackBtn = findViewById(R.id.skip_back_button);
        skipBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves the playback position 15 s back before asking the ruler to play from it.
                currentStartAlertTimestamp -= FIFTEEN_SECONDS;
                goSkip();
            }
        });
        initSkipAreaOnScreen();
        // Кнопка переключения грид-режима
        ImageView multiViewBtn = findViewById(R.id.multi_view_btn);
        // Grid mode is offered only to users with more than one camera.
        multiViewBtn.setVisibility(prefController.isUserHasMoreOneCamera() ? View.VISIBLE : View.GONE);
        multiViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Если грид показан, отключаем и показываем главный плеер
                if (isMultiViewShow) {
                    isMultiViewShow = false;
                    multiViewBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_grid_white));
                    // Настраиваем главный плеер
                    setupMainPlayer();
                    activePlayer = PLAYER_MAIN;
                    setActivePlayerWindow(PLAYER_MAIN);
                    // Убираем грид и Устанавливаем текущую камеру на активную
                    stopAllPlayers();
                    // With both maps empty, resumeLastAddedPlayersIfNeed has no grid slot left to
                    // restart.
                    multiViewCamerasMap.clear();
                    lastLiveUrlsMap.clear();
                    hideMultiView();
                    hideUserCamerasList();
                    getAvailableDaysAndHoursWithRecord(getNowTime());
                    playLiveUrl();
                    refreshUi();
                    if (toolbarTitle != null && cameraInfo != null) {
                        toolbarTitle.setText(cameraInfo.getName());
                    }
                    showPtzModeIfNeed();
                    MetricaManager.getInstance().sendEvent("Player.MultiPlayersView.Hide");
                } else {
                    // Показываем грид
                    isMultiViewShow = true;
                    multiViewBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_square_white));
                    stopAllPlayers();
                    showMultiView();
                    // Устанавливаем первый плеер активным
                    setActivePlayerWindow(PLAYER_01);
                    getAvailableDaysAndHoursWithRecord(getNowTime());
                    playLiveUrl();
                    refreshUi();
                    // При переходе в грид режим скрываем список доступных камер
                    hideUserCamerasList();
                    // Добавляем в грид камеру, которая была открыта
                    multiViewCamerasMap.put(PLAYER_01, cameraInfo);
                    hidePtzMode();
                    MetricaManager.getInstance().sendEvent("Player.MultiPlayersView.Show");
                }
            }
        });
        // Корневой layout окна
        cameraMainConstraintLayout = findViewById(R.id.camera_main_constraint);
        // Запоминаем исходные констрейнты для возврата из полноэкранного режима
        mainConstraintSet = new ConstraintSet();
        // Cloned before any orientation change, so the snapshot holds the portrait constraints.
        if (cameraMainConstraintLayout != null) {
            mainConstraintSet.clone(cameraMainConstraintLayout);
        }
        // These read views bound above: the list, the sheet and the toolbar title.
        initEventsAdapter();
        initMultiViewCamerasListSheets();
        initToolBar();
    }

    private void initSkipAreaOnScreen() {
        leftSkipArea = findViewById(R.id.left_skip_area);
        // Each skip area gets its own SkipRoundedDrawable, built with true for the left one.
        leftSkipArea.setBackground(new SkipRoundedDrawable(true));
        rightSkipArea = findViewById(R.id.right_skip_area);
        rightSkipArea.setBackground(new SkipRoundedDrawable(false));
        leftSkipText = findViewById(R.id.skip_left_text);
        rightSkipText = findViewById(R.id.skip_right_text);
    }

    // Создаём главный плеер по сохранённому для камеры типу
    private void setupMainPlayer() {
        // The player type is saved per devcode, so each camera can use its own player.
        playerType = prefController.getPlayerForCamera(devcode);
        // A new main player takes the place of the previous one's view
        if (mainPlayer != null && playerLayout != null) {
            playerLayout.removeView(mainPlayer.getView());
        }
        // Both branches strip the default stroke and add the view to playerLayout when that
        // container exists.
        if (playerType == 0) {
            mainPlayer = new GiPlayer(CameraActivity.this, onChangePlayerStateListener);
            mainPlayer.removeDefaultStroke();
            if (playerLayout != null) {
                playerLayout.addView(mainPlayer.getView());
            }
        } else {
            mainPlayer = new GooglePlayer(CameraActivity.this, onChangePlayerStateListener);
            mainPlayer.removeDefaultStroke();
            if (playerLayout != null) {
                playerLayout.addView(mainPlayer.getView());
            }
        }
    }

    // Установка плееров
    private void initPlayers() {
        // Главный контейнер обертка для плеера
        mainPlayerContainer = findViewById(R.id.main_player_container);
        // playerLayout must be bound before setupMainPlayer so the new player's view can be added
        // to it.
        playerLayout = findViewById(R.id.main_player_layout);
        mainPlayerProgressBar = findViewById(R.id.main_player_progress_bar);
        setupMainPlayer();
        // Контейнер обертка для плееров
        multiViewPlayersContainer = findViewById(R.id.video_players_multiview_container);
        // Плеер 01
        CustomPlayerView customVideoPlayer01 = findViewById(R.id.custom_video_player_01);
        customVideoPlayer01.setListener(onChangePlayerStateListener);
        // Tapping a grid surface makes that slot active with stroke and audio and opens the camera
        // sheet; when a camera is already assigned, it becomes current and its day data is
        // reloaded, while an empty slot keeps the previous camera current.
        customVideoPlayer01.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(PLAYER_01);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_01);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        // Плеер 02
        CustomPlayerView customVideoPlayer02 = findViewById(R.id.custom_video_player_02);
        customVideoPlayer02.setListener(onChangePlayerStateListener);
        customVideoPlayer02.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(PLAYER_02);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_02);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        // Плеер 03
        CustomPlayerView customVideoPlayer03 = findViewById(R.id.custom_video_player_03);
        customVideoPlayer03.setListener(onChangePlayerStateListener);
        customVideoPlayer03.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(PLAYER_03);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_03);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        // Плеер 04
        CustomPlayerView customVideoPlayer04 = findViewById(R.id.custom_video_player_04);
        customVideoPlayer04.setListener(onChangePlayerStateListener);
        customVideoPlayer04.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(PLAYER_04);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_04);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });

        // Order of adding must match PLAYER_01 to PLAYER_04, since every lookup uses get(slot).
        multiViewPlayers.add(customVideoPlayer01);
        multiViewPlayers.add(customVideoPlayer02);
        multiViewPlayers.add(customVideoPlayer03);
        multiViewPlayers.add(customVideoPlayer04);
        // PTZ setup reads cameraInfo to decide whether the PTZ button shows.
        initPTZ();
        initBlurBlockElements();
    }

    private void initToolBar() {
        toolBarContainer = findViewById(R.id.toolbar_container);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked and the camera name goes into a separate text view.
        toolbar.setTitle("");
        toolbarTitle = findViewById(R.id.toolbar_title);
        // A TextView needs the selected state for marquee scrolling when its layout uses marquee
        // ellipsizing.
        toolbarTitle.setSelected(true);
        if (cameraInfo != null) {
            toolbarTitle.setText(cameraInfo.getName());
        }
        ImageView toolbarBackArrow = findViewById(R.id.toolbar_back_arrow);
        toolbarBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow takes the same path as the system back key, including the push
                // handling in onBackPressed.
                CameraActivity.this.onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
    }

    /**
     * Shows the grid container and each of its four surfaces.
     */
    private void showMultiView() {
        multiViewPlayersContainer.setVisibility(View.VISIBLE);
        for (CustomPlayerView playerView : multiViewPlayers) {
            playerView.showSurface();
        }
    }

    private void hideMultiView() {
        multiViewPlayersContainer.setVisibility(View.GONE);
        for (CustomPlayerView playerView : multiViewPlayers) {
            playerView.goneSurface();
        }
    }

    // Настраиваем Recycler View и Adapter
    private void initEventsAdapter() {
        // Sets up the alert list; the skeleton shown at the end stays until the first alert load
        // hides it.
        alertsListEmpty = findViewById(R.id.alerts_view_empty);
        alertsViewRv = findViewById(R.id.alerts_view_rv);
        alertsLayoutManager = new SpeedyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        smoothScroller = new LinearSmoothScroller(this) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        alertsViewRv.setLayoutManager(alertsLayoutManager);
        alertsViewRv.addItemDecoration(new DividerItemDecoration(this, alertsLayoutManager.getOrientation()));
        alertsAdapter = new CameraAlertListAdapter(onClickEventListener);
        // The adapter gets the time zone of the camera open at this moment.
        alertsAdapter.setTimezone(getCameraTimeZone());
        alertsViewRv.setAdapter(alertsAdapter);
        skeletonScreen = Skeleton.bind(alertsViewRv)
                .adapter(alertsAdapter)
                .shimmer(true)
                .angle(20)
                .load(R.layout.loading_dummy_alerts)
                .show();
    }

    /**
     * Lists longer than 150 rows jump straight to the row, since animating through that many would
     * be slow; for example 200 alerts jump, 100 scroll smoothly.
     */
    private void smoothScrollToPosition(int position) {
        if (smoothScroller != null && alertsLayoutManager != null) {
            if (alertsAdapter != null && alertsAdapter.getItemCount() > 150) {
                alertsLayoutManager.scrollToPositionWithOffset(position, 0);
            } else {
                smoothScroller.setTargetPosition(position);
                alertsLayoutManager.startSmoothScroll(smoothScroller);
            }
        }
    }

    /**
     * Choosing a camera in the sheet makes it current, goes live on it in the active player and
     * reloads the day's data.
     */
    private void initMultiViewCamerasListSheets() {
        multiViewCamerasListSheet = new MultiViewCamerasListSheet(
                this,
                new MultiViewCamerasListSheet.OnClickSheetListener() {

                    @Override
                    public void onChooseCamera(CameraInfo camera) {
                        setCurrentCamera(camera);
                        // The ruler is switched to live and now before the live URL is requested.
                        setTimeRulerDetails(true);
                        getAvailableDaysAndHoursWithRecord(getNowTime());
                        playLiveUrl();
                        refreshUi();
                        hideUserCamerasList();
                        // Назначаем выбранную камеру на активный плеер грида
                        if (activePlayer != -1 && activePlayer != PLAYER_MAIN) {
                            multiViewCamerasMap.put(activePlayer, camera);
                        }
                        refreshCamerasNamesOnToolBar(cameraInfo);
                    }

                    @Override
                    public void onClose() {
                        hideUserCamerasList();
                        refreshUi();
                    }
                }
        );
    }

    /**
     * Title lists the chosen camera first, then the cameras of the other slots; cameras are
     * compared by reference, so the chosen object is skipped once and others keep their place.
     * With A in slot 1 and B chosen in slot 2 the title reads "B, A".
     */
    private void refreshCamerasNamesOnToolBar(CameraInfo choosedCamera) {
        StringBuilder builder = new StringBuilder(choosedCamera.getName());
        for (CameraInfo camera : multiViewCamerasMap.values()) {
            if (camera == choosedCamera) {
                continue;
            }
            builder.append(", ");
            builder.append(camera.getName());
        }
        if (toolbarTitle != null) {
            toolbarTitle.setText(builder);
        }
    }

    // Высота bottom-sheet списка камер должна совпадать с размером лейаута
    private void setMultiViewCamerasSheetLimitHeight() {
        if (!isAlreadyGetHeight && alertsListEmpty != null) {
            // Таймаут, чтобы подогнать layout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertsListEmpty.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            alertsListEmpty.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = alertsListEmpty.getHeight();
                            if (multiViewCamerasListSheet != null && height > 0) {
                                multiViewCamerasListSheet.setHeight(height);
                                isAlreadyGetHeight = true;
                            }
                        }
                    });
                }
            }, 1500);
        }
    }

    /**
     * Only the camera and its devcode change here; callers reload day data and refresh the
     * interface themselves.
     */
    private void setCurrentCamera(CameraInfo camera) {
        cameraInfo = camera;
        devcode = camera.getDevcode();
    }

    private void showUserCamerasList() {
        // The sheet is not shown in fullscreen or when it is already showing.
        if (multiViewCamerasListSheet != null && !isFullScreen && !multiViewCamerasListSheet.isVisible()) {
            multiViewCamerasListSheet.show(getSupportFragmentManager(), "TAG");
        }
    }

    private void hideUserCamerasList() {
        // The dialog exists only after the sheet was shown once, so dismissal is skipped before
        // that.
        if (multiViewCamerasListSheet != null && multiViewCamerasListSheet.getDialog() != null) {
            multiViewCamerasListSheet.getDialog().dismiss();
        }
    }

    // Устанавливаем активный плеер для возможности выбора нужной камеры и настройки его звука
    private void setActivePlayerWindow(int number) {
        // Убираем выделение фона со всех плееров
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.hideStroke();
        }
        switch (number) {
            case PLAYER_01:
                activePlayer = PLAYER_01;
                multiViewPlayers.get(PLAYER_01).showStroke();
                break;
            case PLAYER_02:
                activePlayer = PLAYER_02;
                multiViewPlayers.get(PLAYER_02).showStroke();
                break;
            case PLAYER_03:
                activePlayer = PLAYER_03;
                multiViewPlayers.get(PLAYER_03).showStroke();
                break;
            case PLAYER_04:
                activePlayer = PLAYER_04;
                multiViewPlayers.get(PLAYER_04).showStroke();
                break;
            case PLAYER_MAIN:
                activePlayer = PLAYER_MAIN;
                break;
        }
        enableAudioOnSelectedPlayer();
    }

    // Выключаем аудиоканал для всех плееров кроме выбранного
    private void enableAudioOnSelectedPlayer() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.enableAudio(false);
        }
        if (mainPlayer != null) {
            mainPlayer.enableAudio(false);
        }
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).enableAudio(true);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).enableAudio(true);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).enableAudio(true);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).enableAudio(true);
                break;
            case PLAYER_MAIN:
                if (mainPlayer != null) {
                    mainPlayer.enableAudio(true);
                }
                break;
        }
    }

    // Сохраняем картинку с плеера который активен в данный момент
    private void saveScreenShot() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).saveScreenShot(cameraInfo);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).saveScreenShot(cameraInfo);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).saveScreenShot(cameraInfo);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).saveScreenShot(cameraInfo);
                break;
            case PLAYER_MAIN:
                mainPlayer.saveScreenShot(cameraInfo);
                break;
        }
    }

    // Установка управления PTZ
    private void initPTZ() {
        ptzCameraZoomInOutContainer = findViewById(R.id.ptz_zoom_in_out_container);
        ptzCameraControllersContainer = findViewById(R.id.ptz_camera_controllers_container);
        showPtzControlsBtn = findViewById(R.id.camera_view_show_ptz_controls_btn);
        showPtzModeIfNeed();
        showPtzControlsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPtzControls)
                    hidePtzControls();
                else
                    showPtzControls();
            }
        });
        // Кнопки зума
        ImageView ptzZoomInBtn = findViewById(R.id.ptz_zoom_plus_btn);
        ImageView ptzZoomOutBtn = findViewById(R.id.ptz_zoom_minus_btn);
        doPtzCameraAction(ptzZoomInBtn, "zoomin");
        doPtzCameraAction(ptzZoomOutBtn, "zoomout");
        // Кнопки направления движения
        ImageView ptzArrowUpBtn = findViewById(R.id.ptz_arrow_up);
        ImageView ptzArrowRightBtn = findViewById(R.id.ptz_arrow_right);
        ImageView ptzArrowLeftBtn = findViewById(R.id.ptz_arrow_left);
        ImageView ptzArrowDownBtn = findViewById(R.id.ptz_arrow_down);
        doPtzCameraAction(ptzArrowUpBtn, "up");
        doPtzCameraAction(ptzArrowRightBtn, "right");
        doPtzCameraAction(ptzArrowLeftBtn, "left");
        doPtzCameraAction(ptzArrowDownBtn, "down");
    }

    // Событие нажатия кнопок для камеры, позволяет остановить камеру если отпустить кнопку
    private void doPtzCameraAction(View view, final String type) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (MobileRetrofitService.getInstance().isDemo()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    view.setPressed(true);
                    MobileRetrofitService.getInstance().doPTZAction(type, devcode, new MobileRetrofitService.OnMobileRestHandler.OnMovingPtzCameraCallback() {
                        @Override
                        public void onMovingPtzCameraCallback(RestState state) {
                            if (state == RestState.ERROR) {
                                Toast.makeText(CameraActivity.this, R.string.failed_request_to_cam, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // In demo mode no move was sent on press, so no stop is sent on release.
                    if (MobileRetrofitService.getInstance().isDemo()) {
                        return true;
                    }
                    view.setPressed(false);
                    MobileRetrofitService.getInstance().doPTZAction("stop", devcode, new MobileRetrofitService.OnMobileRestHandler.OnMovingPtzCameraCallback() {
                        @Override
                        public void onMovingPtzCameraCallback(RestState state) {
                            if (state == RestState.ERROR) {
                                Toast.makeText(CameraActivity.this, R.string.failed_request_to_cam, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    private void hidePtzMode() {
        // Hides the PTZ button and closes the panel if it was open.
        showPtzControlsBtn.setVisibility(View.GONE);
        hidePtzControls();
    }

    private void showPtzModeIfNeed() {
        // PTZ stays hidden in grid mode.
        if (isMultiViewShow) {
            return;
        }
        // Shown only for cameras with PTZ enabled; the permission check below can hide it again.
        showPtzControlsBtn.setVisibility(cameraInfo.isPTZEnable() ? View.VISIBLE : View.GONE);
        // The camera's live_ptz permission still applies once the live stream has come
        checkControlsPermission();
    }

    private void hidePtzControls() {
        showPtzControlsBtn.setColorFilter(ContextCompat.getColor(this, R.color.white));
        ptzCameraZoomInOutContainer.setVisibility(View.GONE);
        ptzCameraControllersContainer.setVisibility(View.GONE);
        showPtzControls = false;
    }

    private void showPtzControls() {
        showPtzControlsBtn.setColorFilter(ContextCompat.getColor(this, R.color.main_yellow));
        ptzCameraZoomInOutContainer.setVisibility(View.VISIBLE);
        ptzCameraControllersContainer.setVisibility(View.VISIBLE);
        showPtzControls = true;
    }

    /**
     * Looks for the saved scale in R.array.scale_resolutions; without a break, the last matching
     * index wins, and an unknown saved value leaves the ruler's scale and the position as they
     * were.
     */
    private void setLastTimeRulerScaleResolution() {
        int scale = prefController.getTimeRulerScale();
        int[] scaleStates = getResources().getIntArray(R.array.scale_resolutions);
        for (int i = 0; i < scaleStates.length; i++) {
            if (scaleStates[i] == scale) {
                timeRulerScaleResolutionAdapterPosition = i;
                timeRuler.setScaleResolution(scaleStates[i]);
                timeRulerScaleAdapter.selectItem(i);
            }
        }
    }

    /**
     * Two chained requests: the cloud ID for the devcode, then the server IP for that ID, run on
     * the IO scheduler with the result on the main thread. A failure is only logged, so the
     * microphone stays unprepared until the next tap.
     */
    private void getCloudDetailsForMicrophone(String devcode) {
        if (MobileRetrofitService.getInstance().isDemo()) return;
        mCompositeDisposable.add(SytatorRetrofitService.getInstance().getCloudIdRx(devcode)
                .flatMap(cloudId -> {
                    // Stored inside the chain so that startAudioRecordingSafe has it next to the
                    // IP.
                    mCloudID = cloudId;
                    return SytatorRetrofitService.getInstance().getCloudServerIpRx(cloudId);
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cloudIp -> {
                    mCloudIP = cloudIp;
                    prepareMic();
                }, throwable -> Log.e("CameraActivity", "Error! Cloud IP not got!", throwable)));
    }

    /**
     * Needs the cloud ID and a camera with radio enabled; if the recording permission was granted
     * before, the hold-to-talk button is wired at once, otherwise permission is asked first.
     */
    private void prepareMic() {
        if (mCloudID != null && cameraInfo != null && cameraInfo.isRadioEnabled()) {
            micBtn.setVisibility(View.VISIBLE);
            if (isMicEnable) {
                setTwoWayMicBtn();
            } else {
                checkRecordAudioPermission();
            }
        } else {
            isMicEnable = false;
            micBtn.setVisibility(View.GONE);
        }
    }

    /**
     * A denial leaves isMicEnable false, so the next microphone tap asks again.
     */
    private void checkRecordAudioPermission() {
        PermissionListener granted = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                isMicEnable = true;
                setTwoWayMicBtn();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            }
        };

        PermissionListener custom = CustomDeniedPermissionListener.Builder.withContext(this)
                .withMessage(getString(R.string.enable_record_audio_text_long))
                .build();

        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new CompositePermissionListener(granted, custom))
                .check();
    }

    private void stopAudioRecordingSafe() {
        // The flag is cleared even when the threads are missing, so a later press can start them.
        isAudioRecorded = false;
        if (mRecordingThread != null && mCameraThread != null) {
            mCameraThread.setRecordedState(false);
            mRecordingThread.stopRecording();
        }
    }

    /**
     * Reuses the socket thread unless none exists or it has stopped; the saved microphone volume
     * is read here but only passed to a newly created thread.
     */
    private void startAudioRecordingSafe() {
        double volumeLevel = prefController.getCameraMicVolume();
        isAudioRecorded = true;
        if (mCameraThread == null || mCameraThread.isThreadStopped()) {
            mCameraThread = new CameraSocketThread(mQueue, volumeLevel, mCloudID, mCloudIP);
        }
        mCameraThread.setRecordedState(isAudioRecorded);
        // The socket thread is started before recording, so it is running when the first chunk is
        // queued.
        mCameraThread.startThread();
        mRecordingThread.startRecording();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setTwoWayMicBtn() {
        // Hold-to-talk: press toggles the mute button and starts sending, release toggles it back
        // and stops, and the label follows each step.
        twoWayMicBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Repeated down events during one press are ignored by this flag.
                    if (!isRecorded) {
                        isRecorded = true;
                        muteBtn.performClick();
                        micListener.onMicActivated();
                        if (twoWayMicLabel != null) {
                            twoWayMicLabel.setText(R.string.active_say);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isRecorded) {
                        isRecorded = false;
                        muteBtn.performClick();
                        micListener.onMicDeactivated();
                        if (twoWayMicLabel != null) {
                            twoWayMicLabel.setText(R.string.press_for_active_mic);
                        }
                    }
                }
                return true;
            }
        });
    }

    // Начало воспроизведения архива по времени
    private void onTimeSelect(long mStartTime, long mDuration) {
        Calendar todayCalendar = Calendar.getInstance(getCameraTimeZone());

        if (todayCalendar.getTimeInMillis() > mStartTime) {
            currentStartAlertTimestamp = mStartTime;
            currentAlertDuration = mDuration;
            playArchiveUrl();
        } else {
            currentStartAlertTimestamp = todayCalendar.getTimeInMillis();
            currentAlertDuration = ONE_HOUR; // час
            playLiveUrl();
        }
    }

    // Переводим секунды от начала выбранного дня во время и воспроизводим
    private void prepareTimestampAndPlay(int timestampInSec) {
        long selectedTimeInMillis;
        // Нам нужно получить выбранный в календаре день или сегодня
        Calendar calendar = getCalendarSelectedDay();
        int hours = timestampInSec / 3600;
        int minutes = (timestampInSec % 3600) / 60;
        int seconds = timestampInSec % 60;
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        selectedTimeInMillis = calendar.getTimeInMillis();
        onTimeSelect(selectedTimeInMillis, ONE_HOUR); // час
    }

    // Воспроизводим текущее выбранное событие
    private void playCurrentSelectorAlert() {
        onTimeSelect(currentStartAlertTimestamp, currentAlertDuration);
        setAdapterAlertIndex(currentAlertPosition);
        setDefaultPlaybackSpeedUI();
    }

    // Играем с Live
    public void onLiveClicked() {
        isArchivePlay = false;
        fromPush = false;
        sourceStartThisActivity = "";
        setDefaultPlaybackSpeedUI();
        // we need get current day again from phone clock
        Calendar todayCalendar = Calendar.getInstance(getCameraTimeZone());
        setCalendarViewDate(todayCalendar);
        if (timeRuler != null) {
            timeRuler.setCurrentCalendar(todayCalendar);
        }
        getAvailableDaysAndHoursWithRecord(getNowTime());
        playLiveUrl();
    }

    /**
     * Reports every row as removed and then inserted again without changing the data, so the list
     * rebinds all rows.
     */
    private void treadSafeClearAlertsList() {
        if (alertsAdapter != null) {
            alertsAdapter.notifyItemRangeRemoved(0, alertsAdapter.getItemCount());
            alertsAdapter.notifyItemRangeInserted(0, alertsAdapter.getItemCount());
        }
    }

    // Запрашиваем ссылку на онлайн-поток и воспроизводим
    private void playLiveUrl() {
        // Read once at the start, so a mode change during the request affects only later requests.
        final boolean isRtmpModeForCamera = PreferencesController.getInstance().getVideoStreamModeForCamera(devcode) == 0;
        // Не забываем отключить архив
        isArchivePlay = false;
        // Устанавливаем видео качество для камеры из памяти
        setVideoQuality();
        setDefaultPlaybackSpeedUI();
        // Устанавливаем текущую дату на календаре
        Calendar todayCalendar = Calendar.getInstance(getCameraTimeZone());
        setCalendarViewDate(todayCalendar);
        // Показываем прогресс загрузки
        showVideoProgressBar();
        // An error only logs, so the progress bar stays visible until something else plays.
        SytatorRetrofitService.getInstance().getStreamUrl(devcode, isRtmpModeForCamera, new SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl() {
            @Override
            public void onStreamUrlCallback(RestState state, String url) {
                switch (state) {
                    case SUCCESS:
                        isArchivePlay = false;
                        hideArchivePlayControllers();
                        String currentLiveUrl;
                        if (isRtmpModeForCamera) {
                            currentLiveUrl = url + "/" + devcode;
                        } else {
                            currentLiveUrl = getHlsUrl(url);
                        }

                        if (isFullHD) {
                            currentStreamURL = currentLiveUrl;
                        } else {
                            currentLiveUrl += "_mobile";
                            currentStreamURL = currentLiveUrl;
                        }
                        play(currentLiveUrl, false);
                        // The live position is the device clock at the moment the URL arrives.
                        currentStartAlertTimestamp = System.currentTimeMillis();
                        setTimeRulerDetails(true);
                        setTimeRulerTodayStatus();
                        showPtzModeIfNeed();
                        break;
                    case ERROR:
                        Log.d("Play", "onStreamUrlCallback ERROR");
                        break;
                }
            }
        });
    }

    /**
     * Keeps the part from the first "/api" on and prefixes https with the camera's storage domain;
     * without "/api" the whole string is appended, and null gives just the domain.
     */
    private String getHlsUrl(String defaultUrl) {
        if (defaultUrl == null) {
            defaultUrl = "";
        }
        int index = defaultUrl.indexOf("/api");
        if (index != -1) {
            defaultUrl = defaultUrl.substring(index);
        }
        return String.format(Locale.getDefault(), "https://%s%s", cameraInfo.getStorageDomain(), defaultUrl);
    }

    // Запрашиваем ссылку на архив и воспроизводим
    private void playArchiveUrl() {
        showVideoProgressBar();
        int currentAlertStartTimeInSec = (int) (currentStartAlertTimestamp / 1000);
        int currentAlertDurationInSec = (int) (currentAlertDuration / 1000);
        SytatorRetrofitService.getInstance().getArchiveStreamUrl(devcode, currentAlertStartTimeInSec, currentAlertDurationInSec, new SytatorRetrofitService.SytatorServiceCallbacks.OnArchiveUrl() {
            @Override
            public void onArchiveUrlCallback(RestState state, String url) {
                switch (state) {
                    case SUCCESS:
                        // Archive state, skip and speed controls are set only once a URL arrives,
                        // and PTZ is hidden for archive.
                        isArchivePlay = true;
                        showArchivePlayControllers();
                        hidePtzMode();
                        currentStreamURL = url;
                        play(url, true);
                        setTimeRulerDetails(false);
                        break;
                    case ERROR:
                        Log.d("Play", "onArchiveUrlCallback ERROR");
                        break;
                }
            }
        });
    }


    /**
     * Checks the camera's permission map first: "arch_watch" set to "0" shows a toast and switches
     * to live, "live_watch" set to "0" shows a toast and plays nothing; a missing map or key
     * allows playback. The URL then goes to the active player, and -1 matches no slot.
     */
    private void play(String url, boolean isArchiveMode) {
        if (isArchiveMode) {
            if (cameraInfo.getPermissions() != null && cameraInfo.getPermissions().get("arch_watch") != null) {
                if (Objects.equals(cameraInfo.getPermissions().get("arch_watch"), "0")) {
                    Toast.makeText(this, R.string.not_have_archive_permission, Toast.LENGTH_LONG).show();
                    playLiveUrl();
                    return;
                }
            }
        } else {
            if (cameraInfo.getPermissions() != null && cameraInfo.getPermissions().get("live_watch") != null) {
                if (Objects.equals(cameraInfo.getPermissions().get("live_watch"), "0")) {
                    Toast.makeText(this, R.string.not_have_online_permission, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        if (!isArchiveMode) {
            // Live URLs are stored per devcode, empty or not, so grid slots can be restarted after
            // a pause.
            lastLiveUrlsMap.put(devcode, url);
        }
        if (url != null && !url.isEmpty()) {
            switch (activePlayer) {
                case PLAYER_01:
                    multiViewPlayers.get(PLAYER_01).playLink(url, isArchiveMode);
                    break;
                case PLAYER_02:
                    multiViewPlayers.get(PLAYER_02).playLink(url, isArchiveMode);
                    break;
                case PLAYER_03:
                    multiViewPlayers.get(PLAYER_03).playLink(url, isArchiveMode);
                    break;
                case PLAYER_04:
                    multiViewPlayers.get(PLAYER_04).playLink(url, isArchiveMode);
                    break;
                case PLAYER_MAIN:
                    mainPlayer.play(url, isArchiveMode);
                    break;
            }
        } else {
            Toast.makeText(this, "error: video link is empty", Toast.LENGTH_LONG).show();
        }
    }

    // Включаем или отключаем архивный контроллер
    private void showArchivePlayControllers() {
        // Next and previous arrows appear only for days with alerts; skip, speed and live buttons
        // appear for all archive playback.
        showAlertsArrowsIfNeed();
        skipForwardBtn.setVisibility(View.VISIBLE);
        skipBackBtn.setVisibility(View.VISIBLE);
        speedChangeBtn.setVisibility(View.VISIBLE);
        liveBtn.setVisibility(View.VISIBLE);
    }

    private void hideArchivePlayControllers() {
        nextBtn.setVisibility(View.GONE);
        prevBtn.setVisibility(View.GONE);
        skipForwardBtn.setVisibility(View.GONE);
        skipBackBtn.setVisibility(View.GONE);
        speedChangeBtn.setVisibility(View.GONE);
        liveBtn.setVisibility(View.GONE);
    }

    private void showAlertsArrowsIfNeed() {
        if (nextBtn != null && prevBtn != null) {
            if (hasAlerts) {
                nextBtn.setVisibility(View.VISIBLE);
                prevBtn.setVisibility(View.VISIBLE);
                setMarginsForSkipBtn(false);
            } else {
                nextBtn.setVisibility(View.GONE);
                prevBtn.setVisibility(View.GONE);
                setMarginsForSkipBtn(true);
            }
        }
    }

    /**
     * Without the arrows the skip buttons get a 12 dp gap; 12 dp is converted by screen density,
     * so a density of 3 gives 36 px.
     */
    private void setMarginsForSkipBtn(boolean isByDefault) {
        if (skipForwardBtn == null || skipBackBtn == null) {
            return;
        }

        int px = (int) (12 * getResources().getDisplayMetrics().density);
        if (isByDefault) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) skipForwardBtn.getLayoutParams();
            lp.setMarginStart(px);
            skipForwardBtn.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) skipBackBtn.getLayoutParams();
            lp.setMarginEnd(px);
            skipBackBtn.setLayoutParams(lp);
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) skipForwardBtn.getLayoutParams();
            lp.setMarginStart(0);
            skipForwardBtn.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) skipBackBtn.getLayoutParams();
            lp.setMarginEnd(0);
            skipBackBtn.setLayoutParams(lp);
        }
    }

    // Получаем часы с записью для дня и затем список событий
    private void getAvailableDaysAndHoursWithRecord(final long currentDetectTime) {
        setEnableRecordZones();
        ActiveDaysManager.Companion.getInstance().getAvailableDaysWithRecord(cameraInfo, currentDetectTime, new ActiveDaysManager.OnGetActiveDayListener() {
            @Override
            public void onGetCurrentActiveDay(ActiveDaysManager.ActiveDay activeDay) {
                // Stored in the static field that removeNotActiveAlerts reads when the alerts
                // arrive.
                currentActiveDay = activeDay;
                setActiveHoursOnTimeRuler(currentActiveDay.getHours());
                // Со всеми данными для времени мы можем установить время
                if (fromCalendar) {
                    currentStartAlertTimestamp = currentActiveDay.getFirstActiveTimestamp(currentDetectTime);
                    getAlertsListForSelectedDay(currentStartAlertTimestamp);
                    fromCalendar = false;
                } else {
                    currentStartAlertTimestamp = currentDetectTime;
                    getAlertsListForSelectedDay(currentDetectTime);
                }
            }

            @Override
            public void onFailed() {
                currentStartAlertTimestamp = currentDetectTime;
                getAlertsListForSelectedDay(currentDetectTime);
            }
        });
    }

    /**
     * Only one alert load runs at a time. Alerts are requested only for cameras with an archive
     * tariff, alerts enabled and no "arch_watch" set to "0"; other cameras skip straight to
     * playback with an empty list.
     */
    private void getAlertsListForSelectedDay(final long calendarDetectTime) {
        // Чтобы не было конфликтов при многократных нажатиях, ставим временную заглушку,
        // чтобы только один запрос был на обновление событий
        if (readyToRefreshAlerts) {
            readyToRefreshAlerts = false;
            showSkeleton();
            treadSafeClearAlertsList();
            if (cameraInfo.hasTariffWithArchive() && cameraInfo.hasAlerts() &&
                    (cameraInfo.getPermissions() == null || !"0".equals(cameraInfo.getPermissions().get("arch_watch")))) {
                EventsManager.getInstance().getAlertsForDayByOneCamera(cameraInfo, calendarDetectTime, new EventsManager.OnGetEventsListener() {
                    @Override
                    public void onGetEvents(List<Alert> alerts) {
                        // The flag and skeleton are reset first, so a failure further down still
                        // allows the next load.
                        readyToRefreshAlerts = true;
                        hideSkeleton();
                        if (alerts.isEmpty()) {
                            hasAlerts = false;
                        } else {
                            hasAlerts = true;
                        }
                        // refreshUi runs after hasAlerts is set, since layout and arrows depend on
                        // it.
                        refreshUi();
                        boolean isToday = Utils.isToday(devcode, calendarDetectTime / 1000);
                        List<Alert> resultList = removeNotActiveAlerts(alerts, isToday);
                        refreshAlertsOnUI(resultList);
                        // For today, or any load not caused by a calendar pick, playback is left
                        // alone unless the activity came from events or a push; after a pick of
                        // another day, its first alert plays, or the archive at the current
                        // position when the day has none.
                        if (isToday || !onClickToCalendarDate) {
                            // Если приехали с событий или push, нужно начать воспроизведение
                            // С того важного события
                            if (sourceStartThisActivity.equals("events") || fromPush) {
                                playSelectedAlert(currentAlertPosition);
                            }
                        } else {
                            if (hasAlerts) {
                                playSelectedAlert(0);
                            } else {
                                playArchiveUrl();
                            }
                            onClickToCalendarDate = false;
                        }
                    }

                    @Override
                    public void onGetCameras(List<CameraInfo> cameras) {
                    }

                    @Override
                    public void onStopProcess() {
                        readyToRefreshAlerts = true;
                        hideSkeleton();
                    }

                });
            } else {
                setEmptyAlertsAndPlay();
                readyToRefreshAlerts = true;
                hideSkeleton();
            }
        }
    }

    /**
     * Plays archive or live by the current flag, then shows an empty list for the day.
     */
    private void setEmptyAlertsAndPlay(){
        if (isArchivePlay) {
            playArchiveUrl();
        } else {
            playLiveUrl();
        }
        refreshUi();
        List<Alert> alerts = new ArrayList<>();
        hasAlerts = false;
        refreshAlertsOnUI(alerts);
    }

    /**
     * Drops alerts whose start lies inside an hour with no recording on the current active day;
     * the list is returned unchanged when it is empty or the day is missing, default or without
     * hours. For example, with active hours 9 and 10 on a past day, an alert at 12:15 is removed
     * and one at 10:05 stays.
     */
    private List<Alert> removeNotActiveAlerts(List<Alert> alerts, boolean isToday) {
        if (alerts.isEmpty() || currentActiveDay==null || currentActiveDay.isDefault() || currentActiveDay.getHours().isEmpty()) {
            return alerts;
        }

        Set<Integer> allDayHours = IntStream.range(0, 24).boxed().collect(Collectors.toSet());
        List<Integer> activeHours = new ArrayList<>(currentActiveDay.getHours());
        // Add the next hour if isToday: '23' -> '24'.
        // It's important to clearly remove all records until the end of the day.
        if (isToday) {
            // The last element of the list is taken as the latest active hour, so the hour after
            // it also counts as active for today.
            activeHours.add(activeHours.get(activeHours.size() - 1) + 1);
        }
        Set<Integer> notActiveHours = new HashSet<>(allDayHours);
        activeHours.forEach(notActiveHours::remove);

        List<Alert> resultList = new ArrayList<>(alerts);
        long startTimeOfTheHour;
        long endTimeOfTheHour;
        // The camera's time zone is used so hour boundaries match the camera's clock; the month
        // from the active day is taken as 1-based, Calendar's as 0-based.
        Calendar calendar = Calendar.getInstance(getCameraTimeZone());
        // remove all not active hours from the list
        for (int hour : notActiveHours) {
            // calculate timestamp for start of the hour
            calendar.set(Calendar.YEAR, currentActiveDay.getYear());
            calendar.set(Calendar.MONTH, currentActiveDay.getMonth() - 1);
            calendar.set(Calendar.DATE, currentActiveDay.getDay());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startTimeOfTheHour = calendar.getTimeInMillis();
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endTimeOfTheHour = calendar.getTimeInMillis();

            // Iterates the original list and removes from the copy, which avoids changing the list
            // being iterated.
            for (Alert alert : alerts) {
                if (alert.getStartTime() > startTimeOfTheHour && alert.getStartTime() < endTimeOfTheHour) {
                    resultList.remove(alert);
                }
            }
        }
        return resultList;
    }

    private void hideSkeleton() {
        if (skeletonScreen != null) {
            skeletonScreen.hide();
        }
    }

    private void showSkeleton() {
        if (skeletonScreen != null) {
            skeletonScreen.show();
        }
    }

    //Как будто кликнули позицию в листе
    private void playSelectedAlert(int position) {
        if (position < 0) {
            return;
        }
        goToAlertOnTimeRuler(position);
        setAdapterAlertIndex(position);
    }

    // Включаем или выключаем плей
    private void onPlayClicked() {
        switch (activePlayer) {
            case PLAYER_01:
                if (multiViewPlayers.get(PLAYER_01).isPlaying()) {
                    multiViewPlayers.get(PLAYER_01).pause();
                    enablePlayBtn(true);
                } else {
                    multiViewPlayers.get(PLAYER_01).play();
                    enablePlayBtn(false);
                }
                break;
            case PLAYER_02:
                if (multiViewPlayers.get(PLAYER_02).isPlaying()) {
                    multiViewPlayers.get(PLAYER_02).pause();
                    enablePlayBtn(true);
                } else {
                    multiViewPlayers.get(PLAYER_02).play();
                    enablePlayBtn(false);
                }
                break;
            case PLAYER_03:
                if (multiViewPlayers.get(PLAYER_03).isPlaying()) {
                    multiViewPlayers.get(PLAYER_03).pause();
                    enablePlayBtn(true);
                } else {
                    multiViewPlayers.get(PLAYER_03).play();
                    enablePlayBtn(false);
                }
                break;
            case PLAYER_04:
                if (multiViewPlayers.get(PLAYER_04).isPlaying()) {
                    multiViewPlayers.get(PLAYER_04).pause();
                    enablePlayBtn(true);
                } else {
                    multiViewPlayers.get(PLAYER_04).play();
                    enablePlayBtn(false);
                }
                break;
            case PLAYER_MAIN:
                if (mainPlayer.isPlaying()) {
                    mainPlayer.pause();
                    enablePlayBtn(true);
                } else {
                    mainPlayer.start();
                    enablePlayBtn(false);
                }
                break;
        }
    }

    /**
     * True shows the play icon, false the pause icon.
     */
    private void enablePlayBtn(boolean isEnabled) {
        if (isEnabled) {
            playBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_play_circle_white_64dp));
        } else {
            playBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_pause_circle_white_24dp));
        }
    }

    /**
     * A null alert means the range download dialog, otherwise the single alert's video. From
     * Android 10 no permission is asked; older versions request WRITE_EXTERNAL_STORAGE and
     * continue only on grant.
     */
    private void showPermissionDialogIfNeed(Alert alert) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (alert == null) {
                showDownloadVideoByRangeDialog();
            } else {
                saveAlertVideo(alert);
            }
        } else {
            PermissionListener granted = new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    if (alert == null) {
                        showDownloadVideoByRangeDialog();
                    } else {
                        saveAlertVideo(alert);
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                }
            };

            PermissionListener custom = CustomDeniedPermissionListener.Builder.withContext(this)
                    .withMessage(getString(R.string.enable_external_storage_text_long))
                    .build();

            Dexter.withContext(SYTATORApplication.getAppContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new CompositePermissionListener(granted, custom))
                    .check();
        }
    }

    /**
     * From Android 10 writing to the public downloads folder through DownloadManager does not need
     * this permission, so true is returned.
     */
    private boolean hasStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return true;
        } else {
            return this.getPackageManager().
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Start and end go in seconds, the detect time stays in milliseconds for the file name.
     */
    private void saveAlertVideo(Alert alert) {
        MetricaManager.getInstance().sendEvent("Player.Event.Download");
        saveVideoByRange(alert.getStartTime() / 1000, alert.getEndTime() / 1000, alert.getDetectTime());
    }

    // Скачиваем видео за выбранный диапазон через DownloadManager
    private void saveVideoByRange(long startTime, long endTime, long detectTime) {
        long durationInSeconds = endTime - startTime;
        String videoDownloadUrl = String.format(Locale.ENGLISH, "https://%s/api/v1/stream/%s/nvr/mp4/%d/%d/archive-%d-%d.mp4",
                cameraInfo.getStorageDomain(), cameraInfo.getDevcode(), startTime, durationInSeconds, endTime, durationInSeconds);
        Calendar saveCalendar = Calendar.getInstance(getCameraTimeZone());
        saveCalendar.setTimeInMillis(detectTime);
        Date date = saveCalendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault());
        String video_file_name = cameraInfo.getName() + getString(R.string.detect) + simpleDateFormat.format(date);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoDownloadUrl))
                .setTitle(getString(R.string.download_archive))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE) // Set if download is allowed on Wifi, mobile data or both networks
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, video_file_name + ".mp4")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Only the newest id is kept, and onDownloadComplete compares against it.
        downloadID = downloadManager.enqueue(request);
        Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.start_download), Toast.LENGTH_SHORT).show();
        MetricaManager.getInstance().sendEvent("Player.DownloadVideoByRangeOnDevice.Start");
    }

    // Установка видео качества
    private void setVideoQuality() {
        // With an empty devcode the previous label is kept.
        if (devcode != null && !devcode.isEmpty()) {
            videoQuality = prefController.getVideoQuality(devcode);
        }
        changeVideoQualityBtn.setText(videoQuality);
        if (videoQuality.equals("FHD") || videoQuality.equals("HD")) {
            isFullHD = true;
        } else {
            isFullHD = false;
        }
    }

    // Восстанавливаем сохранённую громкость камеры или берём текущую системную
    private void setAudioStreamVolume() {
        if (devcode != null && !devcode.isEmpty()) {
            streamVolume = prefController.getAudioStreamVolume(devcode);
        } else {
            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        setAudioEnableBtnState(streamVolume != 0);
    }

    private void setAudioEnableBtnState(boolean isEnable) {
        isAudioEnable = isEnable;
        if (muteBtn != null) {
            muteBtn.setImageDrawable(isAudioEnable ? ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_speaker_on_grey) :
                    ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_speaker_off_grey));
        }
    }

    /**
     * With sound on, the volume is set to 0; with sound off, the saved or system level is
     * restored, and a level of 0 is replaced by half the stream maximum, for example 7 when the
     * maximum is 15.
     */
    private void setCurrentVolume() {
        // Если звук включён - выключаем, иначе восстанавливаем
        // сохранённую или текущую системную величину звука
        if (isAudioEnable) {
            streamVolume = 0;
            lastStreamVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            if (devcode != null && !devcode.isEmpty()) {
                lastStreamVolume = prefController.getAudioStreamVolume(devcode);
            } else {
                lastStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            if (lastStreamVolume == 0) {
                streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                lastStreamVolume = streamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            } else {
                streamVolume = lastStreamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            }
        }
    }

    // Событие нажатия на кнопки уменьшения и увеличения звука на аппарате
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastStreamVolume = streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        saveVolumeState();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (streamVolume == 0) {
                    setAudioEnableBtnState(true);
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (streamVolume == 0) {
                    setAudioEnableBtnState(false);
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void saveVolumeState() {
        // Saved per devcode, so each camera keeps its own level.
        if (devcode != null && !devcode.isEmpty()) {
            prefController.setAudioStreamVolume(devcode, streamVolume);
        }
    }

    // Получаем выбранный день по текущему времени воспроизведения, иначе сегодня
    private Calendar getCalendarSelectedDay() {
        Calendar selectedCalendar = Calendar.getInstance(getCameraTimeZone());
        if (currentStartAlertTimestamp > 0) {
            selectedCalendar.setTimeInMillis(currentStartAlertTimestamp);
        }
        return selectedCalendar;
    }

    // Устанавливаем дату на кнопке календаря
    private void setCalendarViewDate(Calendar selectedCalendar) {
        SimpleDateFormat simpleDateDayOfWeekFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        SimpleDateFormat simpleDateDayNumberFormat = new SimpleDateFormat("dd", Locale.getDefault());
        simpleDateDayOfWeekFormat.setTimeZone(getCameraTimeZone());
        simpleDateDayNumberFormat.setTimeZone(getCameraTimeZone());
        String dayOfWeek = simpleDateDayOfWeekFormat.format(selectedCalendar.getTime());
        String dayNumber = simpleDateDayNumberFormat.format(selectedCalendar.getTime());
        calendarBtnDayWeek.setText(dayOfWeek);
        calendarBtnDayNumber.setText(dayNumber);
    }

    // Обрабатывает QuickSkip (нажатие по левой или правой стороне области плеера)
    private void prepareSkip(final int seconds, final boolean isLeft) {
        long currentTime = System.currentTimeMillis();
        long clickIntervalTime = currentTime - lastClickTime;
        if (clickIntervalTime < DOUBLE_CLICK_INTERVAL) {
            // Обрабатываем двойное нажатие
            boolean isSameSide = isLeft == lastSkipSide;
            lastSkipSide = isLeft;
            boolean needReset = currentTime - lastActionTime > RESET_INTERVAL;
            if (needReset) {
                skipMultiplier = 1;
            } else {
                if (isSameSide) {
                    skipMultiplier = 2;
                } else {
                    skipMultiplier = 1;
                }
            }
            currentStartAlertTimestamp += seconds * skipMultiplier * 1000L;

            goSkip();
            showSkipArea(seconds, isLeft);
            lastActionTime = currentTime;
        }
        lastClickTime = currentTime;
    }


    /**
     * Shows the skip amount on the tapped side for 300 ms; removing the pending hide first
     * restarts the timer on each new skip. Math.abs shows a negative step without its sign.
     */
    private void showSkipArea(int seconds, boolean isLeft) {
        if (leftSkipArea == null || rightSkipArea == null || leftSkipText == null || rightSkipText == null) {
            return;
        }
        String textSeconds = Math.abs(seconds * skipMultiplier) + getString(R.string.sec_end);

        if (isLeft) {
            leftSkipArea.setVisibility(View.VISIBLE);
            leftSkipText.setText(textSeconds);
            leftSkipArea.removeCallbacks(hideLeftRunnable);
            leftSkipArea.postDelayed(hideLeftRunnable, 300);
        } else {
            rightSkipArea.setVisibility(View.VISIBLE);
            rightSkipText.setText(textSeconds);
            rightSkipArea.removeCallbacks(hideRightRunnable);
            rightSkipArea.postDelayed(hideRightRunnable, 300);
        }


    }

    // Перемотка вперед или назад
    private void goSkip() {
        if (timeRuler != null) {
            timeRuler.setPlayForTimestamp(true);
            timeRuler.setSkips(true);
            timeRuler.setHorizontalMode(isFullScreen);
        }
        performClickToThisPosition(currentStartAlertTimestamp);
        setDefaultPlaybackSpeedUI();
    }

    private void setTimeRulerPlaybackSpeed(int speed) {
        if (timeRuler != null) {
            timeRuler.setPlaybackSpeed(speed);
        }
    }

    private void setTimeRulerAlertsList(List<Alert> alertList) {
        if (timeRuler != null) {
            timeRuler.setAlerts(alertList);
        }
    }

    private void setTimeRulerSelectorTime(long currentSelectorTime) {
        if (timeRuler != null) {
            timeRuler.setCurrentTime(currentSelectorTime);
        }

    }

    /**
     * Moves the selector and then simulates a click there, so the ruler reports the time back
     * through its listener and playback starts.
     */
    private void performClickToThisPosition(long currentSelectorTime) {
        if (timeRuler != null) {
            timeRuler.setCurrentTime(currentSelectorTime);
            timeRuler.performClickToSelectedTime();
        }
    }

    // Устанавливаем часовой пояс для отображения времени
    private void setTimeRulerTimeZone(TimeZone timeZone) {
        if (timeRuler != null) {
            timeRuler.setTimezone(timeZone);
        }
    }

    private void setTimeRulerLive(boolean live) {
        if (timeRuler != null) {
            timeRuler.setOnline(live);
        }
    }

    // Переходим к событию на линии времени
    private void goToAlertOnTimeRuler(int position) {
        if (timeRuler != null) {
            timeRuler.gotoAlert(position);
        }
    }

    /**
     * Record zones are turned off for tariff id "7" and on for any other; a null tariff id leaves
     * the ruler unchanged.
     */
    private void setEnableRecordZones() {
        if (timeRuler != null && cameraInfo != null && cameraInfo.getTariffId() != null) {
            timeRuler.enableRecordsZones(!cameraInfo.getTariffId().equals("7"));
        }
    }

    private void setActiveHoursOnTimeRuler(List<Integer> hoursWithRecord) {
        if (timeRuler != null && hoursWithRecord != null) {
            timeRuler.setHoursOfRecord(hoursWithRecord);
        }
    }

    /**
     * Live puts the selector at now in the camera's time zone, archive at the current playback
     * position.
     */
    private void setTimeRulerDetails(boolean isOnline) {
        setTimeRulerLive(isOnline);
        setTimeRulerSelectorTime(isOnline ? getNowTime() : currentStartAlertTimestamp);
    }

    /**
     * Uses timeRuler without a null check, so it must run after viewInit.
     */
    private void setTimeRulerTodayStatus() {
        boolean isToday = Utils.isToday(cameraInfo.getDevcode(), currentStartAlertTimestamp / 1000);
        timeRuler.setTodayStatus(isToday);
    }

    /**
     * Skipped completely in fullscreen; setForceFullScreen reloads the day's data on each
     * orientation change, so the list is filled again after returning to portrait.
     */
    private void refreshAlertsOnUI(List<Alert> alerts) {
        if (isFullScreen)
            return;
        // Находим индекс текущего события
        setCurrentAlertPosition(alerts);
        setTimeRulerAlertsList(alerts);
        if (alerts.isEmpty()) {
            alertsViewRv.setVisibility(View.GONE);
            // An empty day hides the list and puts the dated message into the empty label.
            alertsListEmpty.setText(getEmptyAlertText());
        } else {
            // While the microphone container is open the list stays hidden; hideMicContainer shows
            // it again.
            if (!isMicContainerShown) {
                alertsViewRv.setVisibility(View.VISIBLE);
            }
            if (alertsAdapter != null) {
                alertsAdapter.setAlerts(alerts);
            }
            // В грид-режиме показываем alertsListEmpty
            if(isMultiViewShow){
                alertsListEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The message names the day of the playback position, or today, as day and month, for example
     * "05 March" in an English locale.
     */
    private String getEmptyAlertText() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(getCameraTimeZone());
        if (currentStartAlertTimestamp > 0) {
            calendar.setTimeInMillis(currentStartAlertTimestamp);
        }
        Date date = calendar.getTime();
        return String.format(Locale.getDefault(), getString(R.string.empty_alerts_title_format), simpleDateFormat.format(date));
    }

    /**
     * Finds the alert whose start matches the playback position after rounding; the last match
     * wins, and with none the previous position stays.
     */
    private void setCurrentAlertPosition(List<Alert> alerts) {
        int position = 0;
        for (Alert alert : alerts) {
            long startTime = getRound(alert.getStartTime());
            if (startTime == getRound(currentStartAlertTimestamp)) {
                currentAlertPosition = position;
                if (currentAlertPosition < 0)
                    currentAlertPosition = 0;
            }
            position++;
        }
    }

    /**
     * Rounds milliseconds to whole seconds, or after a push start to blocks of 1 000 000 ms, so
     * push matching is much coarser: 1 700 000 123 456 becomes 1 700 000 123 normally and 1 700
     * 000 with push.
     */
    private long getRound(long mStartTime) {
        if (fromPush) {
            return mStartTime / 1000000;
        } else {
            return mStartTime / 1000;
        }
    }
    // Операции с MaterialCalendar

    private void showCalendar() {
        MetricaManager.getInstance().sendEvent("Player.Calendar");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CalendarDialogStyle);
        View calendarView = getLayoutInflater().inflate(R.layout.alert_dialog_calendar, findViewById(R.id.alert_dialog_calendar));
        dialogBuilder.setView(calendarView);
        MaterialCalendarView materialCalendarView = calendarView.findViewById(R.id.camera_view_calendar);
        // Устанавливаем локализованный формат заголовка для каждого месяца
        materialCalendarView.setTitleFormatter(new MonthArrayTitleFormatter(getResources().getTextArray(R.array.calendar_months)));
        materialCalendarView.addDecorator(new CalendarDaysDecorator(this, ActiveDaysManager.Companion.getInstance().getActiveDays(cameraInfo)));
        materialCalendarView.setDateSelected(ActiveDaysManager.Companion.getInstance().getLastActiveCalendarDay(cameraInfo), true);
        materialCalendarView.newState()
                .setMinimumDate(ActiveDaysManager.Companion.getInstance().getFirstActiveCalendarDay(cameraInfo))
                .setMaximumDate(ActiveDaysManager.Companion.getInstance().getLastActiveCalendarDay(cameraInfo))
                .commit();

        final AlertDialog alertDialog = dialogBuilder.show();
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The picked day becomes midnight in the camera's time zone and is compared with
                // now: a future day only closes the dialog, a day with archive starts playback,
                // any other day shows a toast.
                int year = date.getYear();
                // CalendarDay months are 0-based (material-calendarview 1.4), as Calendar's
                // field.
                int month = date.getMonth();
                int day = date.getDay();
                Calendar calendar = Calendar.getInstance(getCameraTimeZone());
                Date currentDate = calendar.getTime();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date newDate = calendar.getTime();
                if (timeRuler != null) {
                    // The ruler's day is set before the checks, so it changes even for a future or
                    // unavailable day.
                    timeRuler.setCurrentCalendar(calendar);
                }
                long detectTime = calendar.getTimeInMillis();
                boolean inFuture = newDate.after(currentDate);
                boolean isDayWithArchive = ActiveDaysManager.Companion.getInstance().isSelectDayAvailable(cameraInfo, date);

                if (inFuture) {
                    alertDialog.dismiss();
                } else if (isDayWithArchive) {
                    onClickToCalendarDate = true;
                    fromCalendar = true;
                    setCalendarViewDate(calendar);
                    // Начинаем воспроизведение выбранного дня с 15:00
                    currentStartAlertTimestamp = detectTime + 15 * 3600 * 1000L;
                    currentAlertDuration = ONE_HOUR;
                    setTimeRulerTodayStatus();
                    isArchivePlay = true;
                    getAvailableDaysAndHoursWithRecord(currentStartAlertTimestamp);
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.archive_for_date_not_available), Toast.LENGTH_LONG).show();
                    alertDialog.dismiss();
                }
                // The microphone container closes for every choice.
                hideMicContainer();
            }
        });
    }

    // Диалог выбора диапазона времени для скачивания
    private void showDownloadVideoByRangeDialog() {
        long startTime = currentStartAlertTimestamp;
        if (startTime <= 0) {
            Calendar calendar = Calendar.getInstance(getCameraTimeZone());
            startTime = calendar.getTimeInMillis();
        }
        DateTimePickerDialog newFragment = new DateTimePickerDialog(this, cameraInfo, startTime, new DateTimePickerDialog.DateSelectListener() {
            @Override
            public void onDateSelected(WheelsData startTime, WheelsData endTime) {
                long startTimeSec = startTime.getTimestamp() / 1000;
                long endTimeSec = endTime.getTimestamp() / 1000;
                long detectTime = startTime.getTimestamp();
                saveVideoByRange(startTimeSec, endTimeSec, detectTime);
            }
        });
        newFragment.show(getSupportFragmentManager(), "DateTimePickerDialog");
        MetricaManager.getInstance().sendEvent("Player.ShowDownloadVideoByRangeDialog");
    }

    /**
     * While this dialog is open the ruler is in click-by-time mode; a pick jumps to the chosen
     * time, and a pick or an outside tap turns the mode off.
     */
    private void showSelectedByTimeDialog() {
        long startTime = currentStartAlertTimestamp;
        if (startTime <= 0) {
            Calendar calendar = Calendar.getInstance(getCameraTimeZone());
            startTime = calendar.getTimeInMillis();
        }
        SelectedTimePickerDialog newFragment = new SelectedTimePickerDialog(this, cameraInfo, startTime, new SelectedTimePickerDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long newTimeStamp) {
                currentStartAlertTimestamp = newTimeStamp;
                performClickToThisPosition(currentStartAlertTimestamp);
                timeRuler.enableClickByTime(false);
            }

            @Override
            public void onOutsideClick() {
                timeRuler.enableClickByTime(false);
            }
        });
        newFragment.show(getSupportFragmentManager(), "SelectedByTimeDialog");
        timeRuler.enableClickByTime(true);
        MetricaManager.getInstance().sendEvent("Player.ShowSelectedByTimeDialog");
    }

    private void showMicContainer() {
        // The microphone works only with live playback; in archive a toast asks to switch to live.
        if (isArchivePlay) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.turn_online_for_mic, Toast.LENGTH_LONG).show();
            return;
        }
        MetricaManager.getInstance().sendEvent("Player.Mic");
        // The microphone container takes the place of the alert list and its empty label.
        if (twoWayMicContainer != null) {
            alertsViewRv.setVisibility(View.GONE);
            alertsListEmpty.setVisibility(View.GONE);
            twoWayMicContainer.setVisibility(View.VISIBLE);
            isMicContainerShown = true;
        }
        if (micBtn != null) {
            micBtn.setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Restores the list when the day has alerts, the empty label in any case, and the list for
     * cameras without archive; the microphone icon returns to grey.
     */
    private void hideMicContainer() {
        if (twoWayMicContainer != null) {
            alertsViewRv.setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
            alertsListEmpty.setVisibility(View.VISIBLE);
            twoWayMicContainer.setVisibility(View.GONE);
            isMicContainerShown = false;
        }
        if (micBtn != null) {
            micBtn.setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray), PorterDuff.Mode.SRC_IN);
        }

        if (!cameraInfo.hasTariffWithArchive()) {
            alertsViewRv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter lists alerts in reverse of the ruler's order: with 10 alerts, position 0 is row
     * 9 and position 9 is row 0. Positions outside the list are ignored.
     */
    private void setAdapterAlertIndex(int position) {
        if (alertsAdapter != null) {
            if (position >= 0 && position < alertsAdapter.getItemCount()) {
                int currentAdapterPosition = alertsAdapter.getItemCount() - (position + 1);
                alertsAdapter.selectedItem(currentAdapterPosition);
                smoothScrollToPosition(currentAdapterPosition);
            }
        }
    }

    // Показываем диалог с опциями выбора масштаба линии времени
    private void showChangeTimeRulerScaleResolutionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.ChangeTimeRulerScaleDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.view_change_time_ruler_scale, findViewById(R.id.view_change_time_ruler_scale));
        dialogBuilder.setView(dialogView);
        RecyclerView speedRecyclerView = dialogView.findViewById(R.id.change_time_ruler_scale_list_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        speedRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.scrollToPosition(timeRulerScaleResolutionAdapterPosition);
        speedRecyclerView.addItemDecoration(new DividerItemDecoration(speedRecyclerView.getContext(), linearLayoutManager.getOrientation()));
        speedRecyclerView.setAdapter(timeRulerScaleAdapter);
        changeTimeRulerScaleResolutionDialog = dialogBuilder.show();
        // Устанавливаем размер диалога. Половина высоты экрана
        int h = getResources().getDisplayMetrics().heightPixels;
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        Objects.requireNonNull(changeTimeRulerScaleResolutionDialog.getWindow()).setLayout(w, h / 2);
    }

    // Показываем диалог с опциями выбора скорости просмотра архива
    private void showPlaybackSpeedDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.VideoSpeedDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.view_change_video_speed, findViewById(R.id.view_change_video_speed));
        dialogBuilder.setView(dialogView);
        RecyclerView speedRecyclerView = dialogView.findViewById(R.id.video_speed_list_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        speedRecyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.scrollToPosition(videoSpeedAdapterPosition);
        speedRecyclerView.addItemDecoration(new DividerItemDecoration(speedRecyclerView.getContext(), linearLayoutManager.getOrientation()));
        speedRecyclerView.setAdapter(speedAdapter);
        changeVideoSpeedDialog = dialogBuilder.show();
        // Устанавливаем размер диалога. Половина высоты экрана
        int h = getResources().getDisplayMetrics().heightPixels;
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        Objects.requireNonNull(changeVideoSpeedDialog.getWindow()).setLayout(w, h / 2);
    }

    /**
     * Resets speed to 1, the dialog row to 0, the button label and the ruler's speed, and ends
     * speed mode; many actions call it, so speedAdapter and speedChangeBtn must be bound first.
     */
    private void setDefaultPlaybackSpeedUI() {
        playbackSpeed = 1;
        videoSpeedAdapterPosition = 0;
        speedAdapter.setDefaultSelectItem();
        speedChangeBtn.setText(R.string.default_playback_speed);
        setTimeRulerPlaybackSpeed(playbackSpeed);
        isSpeedUrlPlay = false;
    }

    // Воспроизводим архив с выбранной скоростью
    private void playSpeedUrl() {
        // Plays the speed URL through play() in archive mode, so the archive permission check
        // applies too.
        String speedURL = getSpeedURL();
        if (!speedURL.isEmpty()) {
            isSpeedUrlPlay = true;
            play(speedURL, true);
            setTimeRulerPlaybackSpeed(playbackSpeed);
        }
    }

    // Формируем URL со скоростью воспроизведения
    private String getSpeedURL() {
        return String.format(Locale.ENGLISH, "https://%s/nvr/hlsrew/%d/%s/%d/%d/index.m3u8",
                cameraInfo.getStorageDomain(), playbackSpeed, devcode, currentStartAlertTimestamp / 1000, currentAlertDuration / 1000);
    }

    private void initBlurBlockElements() {
    }

    // Создаем меню Settings, для настроек камер

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        menu.findItem(R.id.action_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showCameraSettings();
                stopAllPlayers();
                return false;
            }
        });
        return true;
    }

    /**
     * Passes the current camera, which in grid mode is the one of the last selected slot.
     */
    private void showCameraSettings() {
        MetricaManager.getInstance().sendEvent("Player.Cam.Settings");
        Intent cameraSettingsIntent = new Intent(this, CameraSettingsActivity.class);
        cameraSettingsIntent.putExtra("camera_info", cameraInfo);
        startActivity(cameraSettingsIntent);
    }

    /**
     * Shows a waiting dialog and sends {"attention_list": {devcode: [[detect time, end time],
     * ...]}} with nanosecond times. On success the alert is removed from the local database and
     * then from the list on the main thread; on error a toast is shown.
     */
    private void sendRequestToDelete(HashMap<String, ArrayList<Alert>> attentionList, final Alert alert) {
        final AlertDialog deleteEventAlertDialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle).create();
        deleteEventAlertDialog.setCustomTitle(View.inflate(this, R.layout.delete_event_alert_view, null));
        deleteEventAlertDialog.show();

        MobileRetrofitService.OnMobileRestHandler.OnStringCallback onStringCallback = (state, bodyString) -> {
            deleteEventAlertDialog.dismiss();
            switch (state) {
                case ERROR:
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_not_delete, Toast.LENGTH_SHORT).show();
                    MetricaManager.getInstance().sendEvent("Player.Event.Delete.Error");
                    break;
                case SUCCESS:
                    Db.getAlertsDB()
                            .beginTransaction()
                            .removeAlertByUUID(alert.getUuid())
                            .commit();

                    // The adapter change is posted to the main looper, whichever thread the
                    // callback runs on.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        alertsAdapter.removeItem(alert);
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_delete, Toast.LENGTH_SHORT).show();
                    });
                    MetricaManager.getInstance().sendEvent("Player.Event.Delete.Success");
                    break;
            }
        };
        JsonObject attentionListJson = new JsonObject();
        for (Map.Entry<String, ArrayList<Alert>> entry : attentionList.entrySet()) {
            JsonArray array = new JsonArray();
            for (Alert item : entry.getValue()) {
                JsonArray ids = new JsonArray();
                ids.add(item.getDetectTimeNano());
                ids.add(item.getEndTimeNano());
                array.add(ids);
            }
            attentionListJson.add(entry.getKey(), array);
        }
        JsonObject body = new JsonObject();
        body.add("attention_list", attentionListJson);

        Log.e("DeleteAlert", body.toString());
        MobileRetrofitService.getInstance().deleteEventFromCamera(body.toString(), onStringCallback);
    }

    /**
     * Current time in milliseconds; the time zone does not change this value.
     */
    private long getNowTime() {
        Calendar todayCalendar = Calendar.getInstance(getCameraTimeZone());
        return todayCalendar.getTimeInMillis();
    }

    /**
     * Each camera's zone is looked up by devcode, so the result follows the current camera.
     */
    private TimeZone getCameraTimeZone() {
        return Utils.getCameraTimeZone(devcode);
    }

    // Переопределяем смену конфигурации, чтобы переключать полноэкранное отображение активити

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFullScreen = true;
            setForceFullScreen();
        } else {
            isFullScreen = false;
            setForceFullScreen();
        }
    }

    // Переключение полноэкранного и обычного отображения
    private void setForceFullScreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (isFullScreen) {
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.systemBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                hideControlsPanel();
                setPlayerViewFullScreen();
                hideUserCamerasList();
            } else {
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.systemBars());
                }
                showControlsPanel();
                setPlayerViewNormal();
                hidePlayerControl();
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        } else {
            int uiOptions = isFullScreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;

            View decorView = getWindow().getDecorView();
            if (isFullScreen) {
                hideControlsPanel();
                setPlayerViewFullScreen();
                hideUserCamerasList();
            } else {
                showControlsPanel();
                setPlayerViewNormal();
                hidePlayerControl();
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (isMicContainerShown) {
            hideMicContainer();
        }
        getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
        setCalendarViewDate(getCalendarSelectedDay());
    }

    /**
     * Does nothing unless all five views are bound; otherwise hides toolbar, header, controls,
     * list and empty label.
     */
    private void hideControlsPanel() {
        if (toolBarContainer == null || headerContainer == null || alertsViewRv == null
                || controlsContainer == null || alertsListEmpty == null) {
            return;
        }
        toolBarContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        alertsViewRv.setVisibility(View.GONE);
        alertsListEmpty.setVisibility(View.GONE);

    }

    private void showControlsPanel() {
        if (toolBarContainer == null || headerContainer == null || alertsViewRv == null
                || controlsContainer == null || alertsListEmpty == null) {
            return;
        }
        toolBarContainer.setVisibility(View.VISIBLE);
        headerContainer.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        alertsViewRv.setVisibility(View.VISIBLE);
        // The empty label comes back only in grid mode on a day without alerts.
        if (isMultiViewShow && !hasAlerts) {
            alertsListEmpty.setVisibility(View.VISIBLE);
        }
    }

    // Настраиваем вид в полноэкранном или нормальном режиме для всех плееров

    private void setPlayerViewFullScreen() {
        if (activePlayer == PLAYER_MAIN) {
            mainPlayer.getView().setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (isArchivePlay) {
                mainPlayer.showVideoControls();
            }
            hideMultiView();
        } else {
            multiViewPlayersContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    // Возвращаем плеер к обычному отображению
    private void setPlayerViewNormal() {
        if (activePlayer == PLAYER_MAIN) {
            mainPlayer.zoomOut();
            mainConstraintSet.applyTo(cameraMainConstraintLayout);
            hideMultiView();
        } else {
            mainPlayer.zoomOut();
            mainConstraintSet.applyTo(cameraMainConstraintLayout);
        }

    }

    // Поднимаем контролы вверх, чтобы под ними был виден список событий
    private void controlsGoUp() {
        ConstraintLayout.LayoutParams llbottom = (ConstraintLayout.LayoutParams) controlsContainer.getLayoutParams();
        llbottom.verticalBias = 0f;
        controlsContainer.setLayoutParams(llbottom);
        setMultiViewCamerasSheetLimitHeight();
    }

    // Если указываем положение внизу, то показываем только панель управления
    private void controlsGoDown() {
        ConstraintLayout.LayoutParams llbottom = (ConstraintLayout.LayoutParams) controlsContainer.getLayoutParams();
        llbottom.verticalBias = 0.1f;
        controlsContainer.setLayoutParams(llbottom);
    }

    // Устанавливаем соотношение сторон 16:9 для контейнера плеера
    private void setVideoViewRectangle() {
        try {
            if (isMultiViewShow) {
                ConstraintLayout.LayoutParams multiPlayersParams = (ConstraintLayout.LayoutParams) multiViewPlayersContainer.getLayoutParams();
                multiPlayersParams.dimensionRatio = "16:9";
                multiViewPlayersContainer.setLayoutParams(multiPlayersParams);
            } else {
                ConstraintLayout.LayoutParams singlePlayerParams = (ConstraintLayout.LayoutParams) mainPlayerContainer.getLayoutParams();
                singlePlayerParams.dimensionRatio = "16:9";
                mainPlayerContainer.setLayoutParams(singlePlayerParams);
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "Error setVideoViewRectangle", e);
        }

    }

    private void hidePlayerControl() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.hideVideoControls();
        }
        mainPlayer.hideVideoControls();
    }

    // При возврате в активити возобновляем работу плееров

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideoZoomViews();
        if (!fromPush && !sourceStartThisActivity.equals("events")) {
            resumePlayers();
        }
        checkControlsPermission();
    }

    /**
     * Without a camera PTZ, microphone container and download button are hidden; otherwise a
     * permission value of "0" hides the PTZ controls, the microphone container or the download
     * button.
     */
    private void checkControlsPermission() {
        if (cameraInfo == null) {
            hidePtzMode();
            hideMicContainer();
            if (saveByRange != null) {
                saveByRange.setVisibility(View.GONE);
            }
            return;
        }

        if (cameraInfo.getPermissions() != null && cameraInfo.getPermissions().get("live_ptz") != null) {
            if (Objects.equals(cameraInfo.getPermissions().get("live_ptz"), "0")) {
                hidePtzMode();
            }
        }

        if (cameraInfo.getPermissions() != null && cameraInfo.getPermissions().get("live_radio") != null) {
            if (Objects.equals(cameraInfo.getPermissions().get("live_radio"), "0")) {
                hideMicContainer();
            }
        }
        if (cameraInfo.getPermissions() != null && cameraInfo.getPermissions().get("arch_watch") != null) {
            if (Objects.equals(cameraInfo.getPermissions().get("arch_watch"), "0")) {
                if (saveByRange != null) {
                    saveByRange.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Zoom views resume for every player, grid views and main alike.
     */
    private void resumeVideoZoomViews() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.resumeZoomView();
        }
        mainPlayer.resumeZoomView();

    }

    // Возобновляем активный плеер
    private void resumePlayers() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).resumePlayer(cameraInfo);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).resumePlayer(cameraInfo);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).resumePlayer(cameraInfo);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).resumePlayer(cameraInfo);
                break;
            case PLAYER_MAIN:
                mainPlayer.resume(cameraInfo);
                break;
        }
        resumeLastAddedPlayersIfNeed();
    }

    // В грид режиме запускаем остальные плееры по сохранённым live-ссылкам
    private void resumeLastAddedPlayersIfNeed() {
        for (Map.Entry<Integer, CameraInfo> entry : multiViewCamerasMap.entrySet()) {
            int slot = entry.getKey();
            if (slot == activePlayer) {
                continue;
            }
            CameraInfo camera = entry.getValue();
            if (slot == PLAYER_01 && !multiViewPlayers.get(PLAYER_01).isPlaying()) {
                String url = lastLiveUrlsMap.get(camera.getDevcode());
                if (url != null && !url.isEmpty()) {
                    multiViewPlayers.get(PLAYER_01).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_01).playLink(url, false);
                }
            }
            if (slot == PLAYER_02 && !multiViewPlayers.get(PLAYER_02).isPlaying()) {
                String url = lastLiveUrlsMap.get(camera.getDevcode());
                if (url != null && !url.isEmpty()) {
                    multiViewPlayers.get(PLAYER_02).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_02).playLink(url, false);
                }
            }
            if (slot == PLAYER_03 && !multiViewPlayers.get(PLAYER_03).isPlaying()) {
                String url = lastLiveUrlsMap.get(camera.getDevcode());
                if (url != null && !url.isEmpty()) {
                    multiViewPlayers.get(PLAYER_03).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_03).playLink(url, false);
                }
            }
            if (slot == PLAYER_04 && !multiViewPlayers.get(PLAYER_04).isPlaying()) {
                String url = lastLiveUrlsMap.get(camera.getDevcode());
                if (url != null && !url.isEmpty()) {
                    multiViewPlayers.get(PLAYER_04).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_04).playLink(url, false);
                }
            }
        }

    }

    /**
     * Grid slots show their own progress bars; the main player uses the shared bar tinted for its
     * type.
     */
    private void showVideoProgressBar() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).showVideoProgressBar();
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).showVideoProgressBar();
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).showVideoProgressBar();
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).showVideoProgressBar();
                break;
            case PLAYER_MAIN:
                mainPlayerProgressBar.setVisibility(View.VISIBLE);
                setCurrentProgressColor();
                break;
        }
    }

    /**
     * Hides every bar at once, whichever player is active.
     */
    private void hideVideoProgressBar() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.hideVideoProgressBar();
        }
        mainPlayerProgressBar.setVisibility(View.GONE);
    }

    // Устанавливаем цвет прогресса в зависимости от типа активного плеера

    private void setCurrentProgressColor() {
        if (mainPlayerProgressBar == null) {
            return;
        }
        if (playerType == 0) {
            mainPlayerProgressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.glaz_orange), PorterDuff.Mode.MULTIPLY);
        } else {
            mainPlayerProgressBar.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.glaz_red), PorterDuff.Mode.MULTIPLY);
        }
    }

    // Когда активити приостанавливается, все потоки нужно поставить на паузу

    @Override
    protected void onPause() {
        super.onPause();
        if (isAudioRecorded) {
            stopAudioRecordingSafe();
        }
        pauseVideoPlayers();
        pauseVideoZoomViews();
        saveVolumeState();
    }

    // Поставить плееры на паузу

    private void pauseVideoPlayers() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.pause();
        }
        mainPlayer.pause();
    }

    private void pauseVideoZoomViews() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.pauseZoomView();
        }
        mainPlayer.pauseZoomView();
    }

    // Когда закрывается активити нужно всё остановить

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Останавливаем плееры когда закрываем
        stopAllPlayers();
        if (backFromPush) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadComplete);
        resetVideoSurfaces();
        timeRuler.setTimeThreadEnable(false);
        mCompositeDisposable.clear();
        mCameraThread = null;
        mRecordingThread = null;
    }

    /**
     * The main player is closed and grid views stopped.
     */
    private void stopAllPlayers() {
        stopMainPlayer();
        stopMultiPlayers();
    }

    private void stopMainPlayer() {
        mainPlayer.close();
    }

    private void stopMultiPlayers() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.stop();
        }
    }

    /**
     * Resets zoom surfaces of every player on destroy.
     */
    private void resetVideoSurfaces() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.resetVideoZoomSurface();
        }
        mainPlayer.resetVideoZoomSurface();
    }

    private void clearMainVideoSurface() {
        mainPlayer.clearVideoSurface();
    }

    private void clearMultiViewVideoSurfaces() {
        for (CustomPlayerView customPlayerView : multiViewPlayers) {
            customPlayerView.clearVideoSurface();
        }
    }

}
