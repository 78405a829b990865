/*
 * Holds final references to the views of one TV screen, so code reaches each view as a field
 * instead of looking it up again. The object only stores what its constructor is given and does no
 * inflation or lookup of its own. The fields cannot be reassigned after construction.
 */
package databinding;

import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

/** View binding of the TV screen layout (activity_tv); TvActivity fills it from findViewById. */
public final class ActivityBinding {
    /**
     * The top-level scrolling container of the screen.
     */
    public final ScrollView root;
    public final TextView expiryText;
    public final MaterialButton codeButton;
    public final MaterialButton loadButton;
    public final MaterialButton onOffButton;
    public final MaterialButton retryButton;
    public final MaterialButton checkButton;
    public final EditText urlInput;
    /** Pairing-code text. */
    public final TextView codeText;
    /** Pairing hint text. */
    public final TextView hintText;
    public final RecyclerView serverList;
    public final TextView titleOrError;
    public final TextView connectionStatus;
    public final MaterialSwitch autoConnectSwitch;
    public final MaterialSwitch autoRefreshSwitch;
    public final MaterialSwitch autoFailoverSwitch;
    public final MaterialSwitch preferFastestSwitch;
    public final TextView versionText;

    /**
     * Stores each argument as given, in the same order as the fields, with no null checks. A view
     * passed as null therefore fails only later, when that field is used.
     */
    public ActivityBinding(ScrollView root, TextView expiryText, MaterialButton codeButton, MaterialButton loadButton,
            MaterialButton onOffButton, MaterialButton retryButton, MaterialButton checkButton, EditText urlInput,
            TextView codeText, TextView hintText, RecyclerView serverList, TextView titleOrError,
            TextView connectionStatus, MaterialSwitch autoConnectSwitch, MaterialSwitch autoRefreshSwitch,
            MaterialSwitch autoFailoverSwitch, MaterialSwitch preferFastestSwitch, TextView versionText) {
        this.root = root;
        this.expiryText = expiryText;
        this.codeButton = codeButton;
        this.loadButton = loadButton;
        this.onOffButton = onOffButton;
        this.retryButton = retryButton;
        this.checkButton = checkButton;
        this.urlInput = urlInput;
        this.codeText = codeText;
        this.hintText = hintText;
        this.serverList = serverList;
        this.titleOrError = titleOrError;
        this.connectionStatus = connectionStatus;
        this.autoConnectSwitch = autoConnectSwitch;
        this.autoRefreshSwitch = autoRefreshSwitch;
        this.autoFailoverSwitch = autoFailoverSwitch;
        this.preferFastestSwitch = preferFastestSwitch;
        this.versionText = versionText;
    }
}
