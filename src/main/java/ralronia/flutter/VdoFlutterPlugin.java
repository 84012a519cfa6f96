/*
 * Connects Flutter method channels to the native options fetcher, download controller, preloader
 * and playback settings. Attaching to the engine opens a main channel that answers one version
 * query, then four more channels, each with its own handler. Native callbacks push events back to
 * Dart with invokeMethod on the channel that set them up, while query calls reply through their
 * Result. The activity lifecycle callbacks keep the current activity in a field.
 */
package ralronia.flutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import download.DownloadController;

import v6.VdoErrorInfo;

import offline.DownloadEntry;
import offline.DownloadManager;
import offline.DownloadOptions;
import offline.OptionsDownloader;

import app.preload.PreloadConfig;
import app.preload.PreloadManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VdoFlutterPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Name of the main channel; every other channel uses this name plus a dot and a suffix.
     */
    private final static String FLUTTER_PLUGIN_CHANNEL_NAME = "com.ralronia.flutter";
    /**
     * Main channel, kept so onDetachedFromEngine can clear its handler; the four other channels
     * are held only by their local setup code.
     */
    private MethodChannel channel;
    /**
     * Engine binding saved when the plugin attaches to the engine.
     */
    FlutterPluginBinding binding;

    /**
     * Set on attach and reattach to an activity, and null again after the final detach.
     */
    private Activity activity = null;

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Only this method name gets an answer on the main channel; any other name gets
        // notImplemented, which Dart sees as a missing plugin method.
        if (call.method.equals("getNativeAndroidLibraryVersion")) {
            // Fixed version text returned for the native library.
            result.success("2.7.3");
        } else {
            result.notImplemented();
        }
    }

    /**
     * Registers every channel on attach.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), FLUTTER_PLUGIN_CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        binding = flutterPluginBinding;

        // All sub-channels get the application context from the engine binding, so setting them up
        // does not need an attached activity.
        setupDownloadOptionsChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
        setupVideoDownloadChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

        setupSettingsChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

        setupPrecachingChannel(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    private void setupDownloadOptionsChannel(Context context, BinaryMessenger messenger) {
        // One downloader and one listener serve every call on this channel, and fetch results
        // reach Dart through invokeMethod rather than through Result.
        final MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.option_downloader");

        OptionsDownloader downloader = new OptionsDownloader(context);
        OptionsDownloader.OptionsListener optionsListener = new OptionsDownloader.OptionsListener() {
            @Override
            public void onOptionsReceived(DownloadOptions downloadOptions) {
                HashMap<String, Object> optionsArguments = new HashMap<>();
                // Options are encoded into a map so the standard channel codec can carry them
                // under key downloadOptions.
                optionsArguments.put("downloadOptions", PlayerValueCodec.encodeDownloadOptions(downloadOptions));
                channel.invokeMethod("onOptionsReceived", optionsArguments);
            }

            @Override
            public void onOptionsNotReceived(VdoErrorInfo error) {
                HashMap<String, Object> optionsArguments = new HashMap<>();
                // The error is encoded the same way and sent under key errorDescription.
                optionsArguments.put("errorDescription", PlayerValueCodec.encodeError(error));
                channel.invokeMethod("onOptionsNotReceived", optionsArguments);
            }
        };

        // Method names that match no case fall through without any reply.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "downloadOptionsWithToken":
                    // Arguments arrive as a map from the channel codec; customPlayerId may be
                    // absent, in which case null is passed on to the fetch.
                    HashMap<String, Object> tokenMap = (HashMap<String, Object>) call.arguments;
                    String token = (String) tokenMap.get("token");
                    String videoId = (String) tokenMap.get("videoId");
                    String playerId = (String) tokenMap.get("customPlayerId");
                    // The fetch starts only when both token and videoId are present; otherwise the
                    // call does nothing and neither listener callback fires.
                    if (token != null && videoId != null) {
                        downloader.fetchOptionsWithToken(token, videoId, playerId, optionsListener);
                    }
                    break;
                case "downloadOptionsWithOtp":
                    HashMap<String, Object> otpMap = (HashMap<String, Object>) call.arguments;
                    String otp = (String) otpMap.get("otp");
                    String playbackInfo = (String) otpMap.get("playbackInfo");
                    String playerId1 = (String) otpMap.get("customPlayerId");
                    // The same rule applies here: both otp and playbackInfo are needed before a
                    // fetch starts.
                    if (otp != null && playbackInfo != null) {
                        downloader.fetchOptionsWithOtp(otp, playbackInfo, playerId1, optionsListener);
                    }
                    break;
                case "cancel":
                    // Acts on the downloader shared by this channel, not on the one-off
                    // downloaders that enqueue creates.
                    downloader.cancel();
                    break;
            }
        });
    }

    private void setupVideoDownloadChannel(Context applicationContext, BinaryMessenger messenger) {
        final MethodChannel channel = new MethodChannel(messenger, "com.ralronia.flutter.video_downloader");

        // The same listener object is passed to both add and remove calls, so removing it matches
        // the earlier registration.
        DownloadController downloadController = DownloadController.getInstance(applicationContext);
        // Each callback sends the mediaId plus, except for deletion, the encoded download status,
        // under a method name equal to the callback's name.
        DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
            @Override
            public void onChanged(String mediaId, DownloadEntry entry) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", PlayerValueCodec.encodeDownloadStatus(entry));
                channel.invokeMethod("onChanged", map);
            }

            @Override
            public void onDeleted(String mediaId) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                channel.invokeMethod("onDeleted", map);
            }

            @Override
            public void onFailed(String mediaId, DownloadEntry entry) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", PlayerValueCodec.encodeDownloadStatus(entry));
                channel.invokeMethod("onFailed", map);
            }

            @Override
            public void onCompleted(String mediaId, DownloadEntry entry) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", PlayerValueCodec.encodeDownloadStatus(entry));
                channel.invokeMethod("onCompleted", map);
            }

            @Override
            public void onQueued(String mediaId, DownloadEntry entry) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("mediaId", mediaId);
                map.put("downloadStatus", PlayerValueCodec.encodeDownloadStatus(entry));
                channel.invokeMethod("onQueued", map);
            }
        };

        channel.setMethodCallHandler((call, result) -> handleDownloadCall(downloadController, downloadListener, applicationContext, call, result));
    }

    /**
     * Dispatches download-channel calls. Most cases pass a bare media id string to the controller;
     * isExpired and query reply later from the controller's query callback; enqueue fetches
     * options first and only queues the download from EnqueueCallback.
     */
    private void handleDownloadCall(DownloadController downloadController, DownloadManager.Listener downloadListener, Context applicationContext, MethodCall call, Result result) {
        switch (call.method) {
            case "addEventListener":
                // Events reach Dart only after this call; changes before it are not forwarded.
                downloadController.addEventListener(downloadListener);
                break;
            case "removeEventListener":
                downloadController.removeEventListener(downloadListener);
                break;
            case "remove":
                // For remove, resume and stop, the argument is a bare media id string, not a map.
                downloadController.removeDownload((String) call.arguments);
                break;
            case "resumeDownload":
                downloadController.resumeDownload((String) call.arguments);
                break;
            case "stopDownload":
                downloadController.stopDownload((String) call.arguments);
                break;
            case "isExpired":
                // The query is limited to the single given media id, and the reply is sent from
                // the callback when the query finishes.
                DownloadManager.Query query = new DownloadManager.Query().setMediaIds(new String[]{(String) call.arguments});
                downloadController.queryDownloads(query, entries -> replyIsExpired(result, applicationContext, entries));
                break;
            case "query":
                HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                List<String> mediaIds = (List<String>) arguments.get("mediaIds");
                // The key is spelled statues. Each Integer is unboxed into an int array; if the
                // key is missing, statuesList is null and size() throws NullPointerException.
                List<Integer> statuesList = (List<Integer>) arguments.get("statues");
                int[] statues = new int[statuesList.size()];
                for (int i = 0; i < statuesList.size(); i++) {
                    statues[i] = statuesList.get(i);
                }
                DownloadManager.Query query2 = new DownloadManager.Query();
                // An empty or missing filter leaves that setter uncalled rather than passing an
                // empty array; e.g. mediaIds [] with statues [2] filters by status only.
                if (mediaIds != null && mediaIds.size() > 0) {
                    query2.setMediaIds(mediaIds.toArray(new String[0]));
                }
                if (statues.length > 0) {
                    query2.setStatuses(statues);
                }
                downloadController.queryDownloads(query2, entries -> replyWithDownloadStatuses(result, entries));
                break;
            case "enqueue":
                HashMap<String, Object> method_arguments = (HashMap<String, Object>) call.arguments;
                // The credentials sit at arguments → downloadSelections → downloadOptions inside
                // the call's map.
                HashMap<String, Object> dSelection = (HashMap<String, Object>) ((HashMap<String, Object>) method_arguments.get("arguments")).get("downloadSelections");
                HashMap<String, Object> options = (HashMap<String, Object>) dSelection.get("downloadOptions");

                String otp2 = (String) options.get("otp");
                String playbackInfo1 = (String) options.get("playbackInfo");
                // The token and mediaId values become the first two arguments of
                // fetchOptionsWithToken.
                String videoId2 = (String) options.get("token");
                String playerId2 = (String) options.get("mediaId");
                String customPlayerId3 = (String) options.get("customPlayerId");
                EnqueueCallback enqueueCallback = new EnqueueCallback(this, method_arguments, downloadController);
                // The OTP path wins when otp is non-empty and playbackInfo is present; otherwise
                // the token path needs a non-empty token and a non-null mediaId. With neither,
                // nothing is fetched or queued. Example: otp "" with token "t" and mediaId "m"
                // takes the token path.
                if (otp2 != null && !otp2.isEmpty() && playbackInfo1 != null) {
                    // Each enqueue creates its own downloader, separate from the options channel's
                    // shared one that its cancel case acts on.
                    OptionsDownloader oneTimeDownloader2 = new OptionsDownloader(applicationContext);
                    oneTimeDownloader2.fetchOptionsWithOtp(otp2, playbackInfo1, customPlayerId3, enqueueCallback);
                } else if (videoId2 != null && !videoId2.isEmpty() && playerId2 != null) {
                    OptionsDownloader oneTimeDownloader1 = new OptionsDownloader(applicationContext);
                    oneTimeDownloader1.fetchOptionsWithToken(videoId2, playerId2, customPlayerId3, enqueueCallback);
                }
                break;
        }
    }

    /**
     * Replies false when the query finds no entry; otherwise it replies with the first entry's
     * expiry check against the application context.
     */
    private static void replyIsExpired(Result result, Context applicationContext, List<DownloadEntry> entries) {
        if (entries.isEmpty()) {
            result.success(false);
        } else {
            // Only one download requested
            result.success(entries.get(0).isExpired(applicationContext));
        }
    }

    /**
     * Each entry is encoded into a map so the whole list can cross the channel as one reply; no
     * match gives an empty list.
     */
    private static void replyWithDownloadStatuses(Result result, List<DownloadEntry> entries) {
        List<Map<String, Object>> potentialDownloads = new ArrayList<>();
        for (DownloadEntry entry : entries) {
            potentialDownloads.add(PlayerValueCodec.encodeDownloadStatus(entry));
        }
        result.success(potentialDownloads);
    }

    private void setupPrecachingChannel(Context applicationContext, BinaryMessenger messenger) {
        // The channel object isn't stored; its handler is set once and stays in place.
        new MethodChannel(messenger, "com.ralronia.flutter.vdo_player_precaching")
                .setMethodCallHandler((call, result) -> handlePrecaching(applicationContext, call, result));
    }

    /**
     * Starts a preload for the media id in the call. A missing map or missing mediaId returns
     * without a reply, and other method names are ignored.
     */
    private static void handlePrecaching(Context applicationContext, MethodCall call, Result result) {
        if (call.method.equals("vdoPlayerPreCaching")) {
            HashMap<String, Object> arguments = (HashMap) call.arguments;
            if (arguments == null) {
                return;
            }
            if (!arguments.containsKey("mediaId")) {
                return;
            }
            String mediaId = (String) arguments.get("mediaId");
            String vdoLanguageCode = null;
            if (arguments.containsKey("vdoLanguageCode")) {
                vdoLanguageCode = (String) arguments.get("vdoLanguageCode");
            }
            String playerId = null;
            if (arguments.containsKey("vdoCustomPlayerId")) {
                playerId = (String) arguments.get("vdoCustomPlayerId");
            }

            // -1 means no size was given, so setCacheSizeInMb is skipped and the config keeps its
            // own default.
            int cacheSizeInMb = -1;
            if (arguments.containsKey("cacheSizeInMb")) {
                // The (int) cast unboxes an Integer; a non-Integer value throws
                // ClassCastException.
                cacheSizeInMb = (int) arguments.get("cacheSizeInMb");
            }

            PreloadConfig preloadConfig = new PreloadConfig();
            if (cacheSizeInMb != -1) {
                preloadConfig.setCacheSizeInMb(cacheSizeInMb);
            }

            // The config is built on every call and handed to getOrCreate together with the
            // application context.
            PreloadManager preloadManager = PreloadManager.getOrCreate(applicationContext, preloadConfig);
            preloadManager.preload(mediaId, playerId, vdoLanguageCode);
        }
    }

    private void setupSettingsChannel(Context applicationContext, BinaryMessenger messenger) {
        new MethodChannel(messenger, "com.ralronia.flutter.vdo_player_settings")
                .setMethodCallHandler((call, result) -> applyPlaybackSettings(applicationContext, call, result));
    }

    /**
     * Builds playback settings from the call and applies them, then stores the raw mode string.
     * Other method names are ignored and no reply is sent.
     */
    private static void applyPlaybackSettings(Context applicationContext, MethodCall call, Result result) {
        if (call.method.equals("applyVdoPlaybackSettings")) {
            HashMap<String, Object> arguments = (HashMap) call.arguments;
            if (arguments == null) {
                return;
            }
            // maxBufferMs is required: if the key is missing, unboxing null throws
            // NullPointerException before anything is applied.
            int maxBufferMs = (int) arguments.get("maxBufferMs");

            String vdoPlaybackMode = (String) arguments.get("vdoPlaybackMode");
            com.ralronia.aegis.player.PlaybackSettings.PlaybackMode playbackMode = parsePlaybackMode(vdoPlaybackMode);

            new com.ralronia.aegis.player.PlaybackSettings.Builder()
                    .setMaxBufferMs(maxBufferMs)
                    .setPlaybackMode(playbackMode)
                    .build()
                    .apply(applicationContext);

            // The Dart-side mode text is stored, not the parsed enum, and this happens only after
            // the settings have been applied.
            SharedPreferences sharedPrefs = applicationContext.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("vdoPlaybackMode", vdoPlaybackMode);
            // apply writes in the background, unlike commit, so this call does not block.
            editor.apply();
        }
    }

    /**
     * Maps the Dart enum's text form to a native playback mode by exact match.
     */
    public static com.ralronia.aegis.player.PlaybackSettings.PlaybackMode parsePlaybackMode(String vdoPlaybackMode) {
        // Null or any other string keeps DEFAULT; e.g. "VdoPlaybackMode.continuePlaybackOnAppExit"
        // gives CONTINUE_PLAYBACK_ON_APP_EXIT, while "continuePlaybackOnAppExit" without the
        // prefix stays DEFAULT.
        com.ralronia.aegis.player.PlaybackSettings.PlaybackMode playbackMode = com.ralronia.aegis.player.PlaybackSettings.PlaybackMode.DEFAULT;
        if (vdoPlaybackMode != null && vdoPlaybackMode.equals("VdoPlaybackMode.continuePlaybackOnBackPress")) {
            playbackMode = com.ralronia.aegis.player.PlaybackSettings.PlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS;
        } else if (vdoPlaybackMode != null && vdoPlaybackMode.equals("VdoPlaybackMode.continuePlaybackOnAppExit")) {
            playbackMode = com.ralronia.aegis.player.PlaybackSettings.PlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT;
        }
        return playbackMode;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the main channel's handler is cleared here; the four other channels keep their
        // handlers.
        channel.setMethodCallHandler(null);
    }

    /**
     * Keeps the activity that the plugin is attached to.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
    }

    /**
     * The activity field is left as is during a configuration change; reattach then replaces it
     * with the new activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {}

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        // Reattaching runs the same steps as a first attach, so the field points at the new
        // activity.
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Cleared on final detach so the plugin holds no reference to the finished activity.
        activity = null;
    }
}
