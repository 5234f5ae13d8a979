/* Stand-in for androidx.activity.result.ActivityResultCallback: receives a registration's parsed answer. */
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
