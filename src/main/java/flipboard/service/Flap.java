package flipboard.service;

import java.util.List;
import java.util.Map;

import flipboard.model.ConfigService;
import flipboard.model.SectionListResult;
import rx.schedulers.Schedulers;

/** Compose's server calls in callback form (post, share targets, upload URL), run on FlapClient off the main thread. */
public class Flap {
    /** Gets a SectionListResult, or the reason it failed. */
    public interface ShareTargetsObserver {
        void onResult(Object result);

        void onFailure(String message);
    }

    /** Gets the server's reply as a Map ("result" is the URL), or the reason it failed. */
    public interface ReserveUrlObserver {
        void onResult(Object result);

        void onFailure(String message);
    }

    /** A call in flight. */
    public static class Request {
    }

    private final FlipboardManager manager;

    Flap(FlipboardManager manager) {
        this.manager = manager;
    }

    /** Posts the text to the service's targets; the callback gets exactly one outcome. */
    public void post(String reference, String text, String service, List<String> targetIds, String link, Section section, FlapCallback callback) {
        String sectionId = section == null ? null : section.tocSection.remoteid;
        manager.flapClient.request("share", Map.class, "reference", reference, "text", text, "service", service,
                        "targetIds", targetIds, "link", link, "sectionid", sectionId)
                .subscribeOn(Schedulers.io())
                .subscribe(callback::onSuccess, e -> {
                    String detail = e instanceof FlapClient.FlapException ? ((FlapClient.FlapException) e).serverMessage : null;
                    if (detail != null) {
                        callback.onFailureWithDetail(e.getMessage(), detail);
                    } else {
                        callback.onFailure(e.getMessage());
                    }
                });
    }

    public Request getShareTargets(User user, ConfigService service, ShareTargetsObserver observer) {
        manager.flapClient.request("shareTargets", SectionListResult.class, "service", service.id)
                .subscribeOn(Schedulers.io())
                .subscribe(observer::onResult, e -> observer.onFailure(e.getMessage()));
        return new Request();
    }

    void reserveUrl(ReserveUrlObserver observer) {
        manager.flapClient.request("reserveURL", Map.class)
                .subscribeOn(Schedulers.io())
                .subscribe(observer::onResult, e -> observer.onFailure(e.getMessage()));
    }
}
