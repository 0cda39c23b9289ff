package flipboard.config;

import flipboard.model.ConfigFirstLaunch;
import flipboard.model.LengthenURLResponse;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.SubscriberAdapter;
import rx.Observable;
import rx.schedulers.Schedulers;

/** First launch's settings (the categories, from config.json) and the install's Play-Store referral. */
public class FirstLaunchConfig {
    /** The short link the install was referred from, kept until a login drops it. */
    public static final String KEY_REFERRAL = "key_playstore_flipit_redirect";
    /** The referral link lengthened by the server, replayed to each screen; empty without a referral. */
    public static Observable<LengthenURLResponse> referralObservable = Observable.empty();

    public static ConfigFirstLaunch getFirstLaunch() {
        return ConfigProvider.getConfig().firstLaunch;
    }

    /** Starts lengthening the stored referral link, if there is one. */
    public static void lengthenReferral() {
        String url = FlipboardManager.getSharedPrefs().getString(KEY_REFERRAL, null);
        if (url != null) {
            Observable<LengthenURLResponse> lengthened = FlipboardManager.getInstance().flapClient.lengthenURL(url).subscribeOn(Schedulers.io()).cache();
            lengthened.subscribe(new SubscriberAdapter<LengthenURLResponse>());
            referralObservable = lengthened;
        }
    }
}
