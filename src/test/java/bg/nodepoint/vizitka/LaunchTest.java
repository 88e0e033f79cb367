package bg.nodepoint.vizitka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The vCard of the default card, as a contact reader expects it. */
    static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\n"
            + "FN:Georgi Dimitrov Stoyanov\r\nN:;Georgi Dimitrov Stoyanov;;;\r\n"
            + "ORG:Firm.example\r\nTITLE:Управител\r\nTEL;TYPE=CELL,VOICE:+359880000000\r\n"
            + "EMAIL;TYPE=INTERNET,PREF:G.Stoyanov@firm.example\r\nURL:https://firm.example\r\nEND:VCARD\r\n";

    /** The NDEF message of one text/vcard record, built by Android's own classes. */
    static byte[] vCardMessage(String vCard) {
        NdefRecord record = NdefRecord.createMime("text/vcard", vCard.getBytes(StandardCharsets.UTF_8));
        return new NdefMessage(record).toByteArray();
    }

    /** The NDEF message of one URI record, built by Android's own classes. */
    static byte[] uriMessage(String url) {
        return new NdefMessage(NdefRecord.createUri(url)).toByteArray();
    }

    @Test
    public void opensWithTheDefaultCardInVCardMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Georgi Dimitrov Stoyanov", ((TextView) activity.findViewById(R.id.etName)).getText().toString());
        assertEquals(R.id.rbVCard, ((RadioGroup) activity.findViewById(R.id.rgMode)).getCheckedRadioButtonId());
        assertArrayEquals(vCardMessage(VCARD), NfcCardService.activeNdefRecord);
    }
}
