package bg.nodepoint.vizitka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start: opens the launcher activity that the manifest names, on Robolectric in place of a
 * phone, prints what the screen shows and saves the QR code as target/qr.png.
 * Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        for (int id : new int[]{R.id.etName, R.id.etOrg, R.id.etTitle, R.id.etPhone, R.id.etEmail, R.id.etWebsite}) {
            TextView field = activity.findViewById(id);
            System.out.println(field.getHint() + ": " + field.getText());
        }
        RadioGroup mode = activity.findViewById(R.id.rgMode);
        System.out.println("Режим: " + ((RadioButton) activity.findViewById(mode.getCheckedRadioButtonId())).getText());
        System.out.println(((TextView) activity.findViewById(R.id.tvNfcStatus)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.tvQrHint)).getText());

        ImageView qr = activity.findViewById(R.id.ivQrCode);
        try (FileOutputStream out = new FileOutputStream("target/qr.png")) {
            ((BitmapDrawable) qr.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("QR: target/qr.png");
    }
}
