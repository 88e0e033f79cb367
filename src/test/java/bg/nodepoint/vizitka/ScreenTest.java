package bg.nodepoint.vizitka;

import static bg.nodepoint.vizitka.LaunchTest.VCARD;
import static bg.nodepoint.vizitka.LaunchTest.uriMessage;
import static bg.nodepoint.vizitka.LaunchTest.vCardMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private MainActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void check(int id) {
        ((RadioButton) activity.findViewById(id)).performClick();
    }

    /** Reads the QR code on screen back with ZXing's decoder. */
    private String qrText() throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void qrCodeCarriesTheVCardOfTheFields() throws Exception {
        assertEquals(VCARD, qrText());
    }

    @Test
    public void eachModeSetsTheRecordQrAndHint() throws Exception {
        text(R.id.etWebsite).setText("https://shop.example");
        Object[][] modes = {
                {R.id.rbLanding, "https://vcard1.firm.example", "Дигитална визитка"},
                {R.id.rbUrl, "https://shop.example", "фирмен сайт"},
                {R.id.rbNews, "https://news.firm.example", "Новини"},
                {R.id.rbSentinel, "https://sentinel.firm.example", "Sentinel"},
                {R.id.rbWriteTag, null, "ТАГ"},
                {R.id.rbVCard, null, "vCard"},
        };
        String vCard = VCARD.replace("URL:https://firm.example", "URL:https://shop.example");
        for (Object[] mode : modes) {
            check((int) mode[0]);
            String url = (String) mode[1];
            assertArrayEquals(url == null ? vCardMessage(vCard) : uriMessage(url), NfcCardService.activeNdefRecord);
            assertEquals(url == null ? vCard : url, qrText());
            assertTrue(text(R.id.tvQrHint).getText().toString().contains((String) mode[2]));
        }

        text(R.id.etWebsite).setText("");
        check(R.id.rbUrl);
        assertArrayEquals(uriMessage("https://firm.example"), NfcCardService.activeNdefRecord);
        assertEquals("https://firm.example", qrText());
    }

    @Test
    public void updateTakesEditsOnlyOnPress() throws Exception {
        text(R.id.etTitle).setText("Директор");
        assertArrayEquals(vCardMessage(VCARD), NfcCardService.activeNdefRecord);

        activity.findViewById(R.id.btnUpdate).performClick();

        String edited = VCARD.replace("Управител", "Директор");
        assertArrayEquals(vCardMessage(edited), NfcCardService.activeNdefRecord);
        assertEquals(edited, qrText());
        assertEquals("Данните са обновени!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedAddress() {
        check(R.id.rbNews);
        activity.findViewById(R.id.btnShare).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Georgi Dimitrov Stoyanov"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://news.firm.example"));
    }

    @Test
    public void openSiteViewsTheSelectedAddress() {
        text(R.id.etWebsite).setText("");
        Object[][] modes = {
                {R.id.rbVCard, "https://vcard1.firm.example"},
                {R.id.rbUrl, "https://firm.example"},
                {R.id.rbSentinel, "https://sentinel.firm.example"},
                {R.id.rbWriteTag, "https://vcard1.firm.example"},
        };
        for (Object[] mode : modes) {
            check((int) mode[0]);
            activity.findViewById(R.id.btnOpenSite).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse((String) mode[1]), view.getData());
        }
    }
}
