/*
 * Loads a bitmap from a path on a background thread and shows it in an ImageView. The constructor
 * tags the view with the path, and the result is applied only if the tag still matches, so a view
 * later handed to another load keeps that newer image.
 */
package vsys.vremote.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import vsys.vremote.BitmapLoader;

public class loadIcon extends AsyncTask<String, String, String> {
    //--- variable
    String path;
    Bitmap bitmap;
    ImageView icon;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    public loadIcon(String path, ImageView icon) {
        this.path = path;
        this.icon = icon;
        // The path marks which load the view waits for; a recycled row's earlier load is dropped.
        icon.setTag(path);
    }
    @Override
    protected String doInBackground(String... args) {
        // An empty path loads nothing, leaving the bitmap null and the view untouched.
        if (!path.equals("")) {
            bitmap = BitmapLoader.loadBitmap(path, 400, 300);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (bitmap != null && path.equals(icon.getTag())) {
            // Clearing the background keeps any placeholder from showing behind the bitmap.
            icon.setBackgroundResource(0);
            icon.setImageBitmap(bitmap);
        }
    }
}
