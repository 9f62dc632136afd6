package de.talnolor.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.talnolor.android.launcher.TalnolorActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Eine kleine Hilfsklasse, die verschiedene Methoden im Zusammenhang mit Bildern liefert.
 */
public class BitmapHolder {

    /**
     * Private Hilfsvariable, die die eigentliche Bilddaten enthält.
     */
    private Bitmap bitmap = null;

    /**
     * Erzeugt neues BitmapHolder-Objekt.
     *
     * @param imgData Byte-Array, das die eigentlichen Bilddaten enthält
     */
    private BitmapHolder(byte[] imgData, int offset, int length)
            throws IOException {
        // Decodes only the given byte range of the array.
        try {
            ByteArrayInputStream stream =
                    new ByteArrayInputStream(imgData, offset, length);
            BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable
                                               .createFromStream(stream, "");
            if (drawable == null)
                throw new IOException();
            bitmap = drawable.getBitmap();
            stream.close();
        } catch (IOException e) {
            // The caught exception is replaced by a new IOException without message or cause.
            throw new IOException();
        }
    }

    /**
     * Erzeugt ein neues Object der Klasse BitmapHolder.
     *
     * @param path Der Pfad der Bilddatei; ohne Endung als Drawable-Name verwendet.
     *
     * @return Das BitmapHolder-Objekt.
     */
    public static BitmapHolder load(String path) throws IOException {
        return new BitmapHolder(path);
    }

    /**
     * Erzeugt ein neues Object der Klasse BitmapHolder.
     *
     * @param res  Der Context, über den die Ressource geladen wird.
     * @param path Der Pfad der Bilddatei; ohne Endung als Drawable-Name verwendet.
     *
     * @return Das BitmapHolder-Objekt.
     */
    public static BitmapHolder loadFromResources(Context res, String path)
            throws IOException {
        return new BitmapHolder(res, path);
    }

    /**
     * Hilfsmethode, um die eigentlichen Bilddaten mithere decodieren zu lassen.
     *
     * @param imgData Byte-Array, das die zu decodierenden Bilddaten enthält.
     *
     * @return Das dekodiert echte Bild.
     */
    public static BitmapHolder decode(byte[] imgData, int offset, int length)
            throws IOException {
        return new BitmapHolder(imgData, offset, length);

    }

    /**
     * Liefert die Breite des Bildes.
     *
     * @return Breite des Bildes.
     */
    public int getWidth() {
        return bitmap.getWidth();
    }

    /**
     * Liefert die Höhe des Bildes.
     *
     * @return Höhe des Bildes.
     */
    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Erzeugt ein neues Object der Klasse BitmapHolder.
     *
     * @param path Der Pfad der Bilddatei; ohne Endung als Drawable-Name verwendet.
     */
    private BitmapHolder(String path) throws IOException {
        // Uses TalnolorActivity.activity as the context for the resource lookup.
        this(TalnolorActivity.activity, path);

    }

    /**
     * Erzeugt ein neues Object der Klasse BitmapHolder.
     *
     * @param path Der Pfad der Bilddatei; ohne Endung als Drawable-Name verwendet.
     */
    private BitmapHolder(Context res, String path) throws IOException {
        try {
            // A path is reduced to a drawable name, so "/stop.png" becomes "stop".
            if (path.startsWith("/"))
                path = path.substring(1);

            // in case there is an extension, cut it off and try
            // loading the presumabely compiled resource
            {
                // The check i > 0 keeps a leading dot, so ".png" stays unchanged.
                int i = path.lastIndexOf(".");
                if (i > 0)
                    path = path.substring(0, i);
            }
            String packageName = res.getApplicationContext()
                                         .getPackageName();
            Resources appResources = res.getApplicationContext()
                                             .getResources();
            int resID = appResources.getIdentifier(path,
                                                   "drawable", packageName);

            // getIdentifier returns 0 for an unknown name, which is reported as IOException.
            if (resID == 0)
                throw new IOException();

            BitmapFactory.Options options = new BitmapFactory.Options();

            try {
                // inScaled is set through reflection to false so the bitmap keeps its stored pixel
                // size instead of being scaled to the screen density. If the field cannot be set,
                // default scaling applies.
                Field f = BitmapFactory.Options.class.getField("inScaled");
                f.setBoolean(options, false);
            } catch (Exception ignore) {
            }

            bitmap = BitmapFactory.decodeResource(appResources,
                                                  resID, options);
            if (bitmap == null)
                throw new IOException();
        } catch (Throwable e) {
            // Any failure, including a null path, is turned into an IOException with no cause.
            throw new IOException();
        }
    }

    public Bitmap getBitmap2() {
        return bitmap;
    }
}
