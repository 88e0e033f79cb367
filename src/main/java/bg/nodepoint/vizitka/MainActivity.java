/*
 * Lets the user edit business-card fields, choose a share mode, and publish the result three ways:
 * as a QR code, as the payload the card-emulation service serves to readers, and, in write mode,
 * onto a physical NFC tag. Field edits are read only when updatePayload runs, which happens at
 * startup, on mode change and on the update button. updatePayload puts the chosen record into
 * NfcCardService.activeNdefRecord, which that service reads on READ BINARY. Foreground dispatch is
 * enabled in onResume and disabled in onPause, so tags reach onNewIntent only while the activity
 * is in front.
 */
package bg.nodepoint.vizitka;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MainActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    /**
     * Built once in setupNfc and passed to enableForegroundDispatch on every resume; they stay
     * null when the device has no NFC adapter.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    // UI Elements
    private TextInputEditText etName, etOrg, etTitle, etPhone, etEmail, etWebsite;
    private RadioGroup rgMode;
    private ImageView ivQrCode;
    private TextView tvNfcStatus, tvQrHint;
    private Button btnUpdate, btnShare, btnOpenSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the defaults are filled, and the defaults must be in place
        // before the first updatePayload so the first QR code and emulated record carry them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Инициализация на Views
        initViews();

        // Зареждане на данните по подразбиране
        initDefaultData();

        // Настройка на NFC Reader/Writer системата
        setupNfc();

        // Генериране на първоначална карта/QR
        updatePayload();

        // Слушатели
        rgMode.setOnCheckedChangeListener((group, checkedId) -> updatePayload());

        // Typing does not refresh the payload, so this button is how edits reach the QR code and
        // the emulated record.
        btnUpdate.setOnClickListener(v -> {
            updatePayload();
            Toast.makeText(this, "Данните са обновени!", Toast.LENGTH_SHORT).show();
        });

        btnShare.setOnClickListener(v -> shareCardUrl());
        btnOpenSite.setOnClickListener(v -> openCardUrl());
    }

    /**
     * Used only by share and open. The vCard and write-tag modes fall to the last branch and yield
     * the landing URL, even though their QR code holds vCard text.
     */
    private String getSelectedUrl() {
        int id = rgMode.getCheckedRadioButtonId();
        if (id == R.id.rbUrl) {
            String val = getField(etWebsite);
            // An empty website field falls back to the company site, matching the URL mode in
            // updatePayload.
            return val.isEmpty() ? "https://firm.example" : val;
        } else if (id == R.id.rbNews) {
            return "https://news.firm.example";
        } else if (id == R.id.rbSentinel) {
            return "https://sentinel.firm.example";
        } else {
            // По подразбиране: адресът на дигиталната визитка
            return "https://vcard1.firm.example";
        }
    }

    private void shareCardUrl() {
        String url = getSelectedUrl();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Дигитална визитка: " + getField(etName));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Здравейте, ето моята визитка:\n" + url);
        // The chooser shows the app picker on every share rather than reusing a default target.
        startActivity(Intent.createChooser(shareIntent, "Сподели визитка през:"));
    }

    private void openCardUrl() {
        String url = getSelectedUrl();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(viewIntent);
    }

    private void initViews() {
        etName = findViewById(R.id.etName);
        etOrg = findViewById(R.id.etOrg);
        etTitle = findViewById(R.id.etTitle);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        etWebsite = findViewById(R.id.etWebsite);
        rgMode = findViewById(R.id.rgMode);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvNfcStatus = findViewById(R.id.tvNfcStatus);
        tvQrHint = findViewById(R.id.tvQrHint);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnShare = findViewById(R.id.btnShare);
        btnOpenSite = findViewById(R.id.btnOpenSite);
    }

    /**
     * Fills every field on each creation, so edits do not survive activity recreation.
     */
    private void initDefaultData() {
        etName.setText("Georgi Dimitrov Stoyanov");
        etOrg.setText("Firm.example");
        etTitle.setText("Управител");
        etPhone.setText("+359880000000");
        etEmail.setText("G.Stoyanov@firm.example");
        etWebsite.setText("https://firm.example");
    }

    private void setupNfc() {
        // Returns null on hardware without NFC; the early return below leaves pendingIntent and
        // the filters null, and the lifecycle methods check nfcAdapter before touching them.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            tvNfcStatus.setText("⚠️ Това устройство няма NFC чип!");
            tvNfcStatus.setTextColor(Color.parseColor("#FFCDD2"));
            return;
        }

        // The status text is set only here, so it does not change if NFC is toggled while the
        // activity runs. onResume still checks isEnabled each time.
        if (!nfcAdapter.isEnabled()) {
            tvNfcStatus.setText("⚠️ NFC е изключен в настройките на телефона!");
            tvNfcStatus.setTextColor(Color.parseColor("#FFE082"));
        } else {
            tvNfcStatus.setText("🟢 NFC излъчването е АКТИВНО");
            tvNfcStatus.setTextColor(Color.parseColor("#C8E6C9"));
        }

        // Настройка на PendingIntent за Foreground Dispatch
        int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability; it must be mutable so the
        // system can add the tag extras to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // SINGLE_TOP sends tag intents to this instance's onNewIntent instead of stacking a new
        // copy of the activity.
        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags
        );

        // Филтри за откриване на NDEF, TAG и TECH тагове
        IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // addDataType declares a checked exception, so the wildcard type needs this try even
        // though it is well formed.
        try {
            ndefFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        intentFilters = new IntentFilter[]{
                ndefFilter,
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };
        // Inner arrays are ANDed and outer entries ORed, so a tag matches if it supports either
        // Ndef or NdefFormatable.
        techLists = new String[][]{
                {Ndef.class.getName()},
                {NdefFormatable.class.getName()}
        };
    }

    /**
     * Every branch both sets the emulated record and redraws the QR code, so the two always show
     * the same mode.
     */
    private void updatePayload() {
        String name = getField(etName);
        String org = getField(etOrg);
        String title = getField(etTitle);
        String phone = getField(etPhone);
        String email = getField(etEmail);
        String website = getField(etWebsite);

        // Конструиране на текстовото vCard представяне
        String vCardText = VCardHelper.buildVCard(name, org, title, phone, email, website);

        int id = rgMode.getCheckedRadioButtonId();

        // With no selection the id is -1 and execution falls to the last branch, like write-tag
        // mode.
        if (id == R.id.rbVCard) {
            // Режим: vCard запис
            NfcCardService.activeNdefRecord = VCardHelper.createVCardNdef(vCardText);
            generateQrCode(vCardText);
            tvQrHint.setText("Готов за vCard: Допрете отсрещния телефон или сканирайте кода");
        } else if (id == R.id.rbLanding) {
            // Режим: Дигитална визитка
            NfcCardService.activeNdefRecord = VCardHelper.createUrlNdef("https://vcard1.firm.example");
            generateQrCode("https://vcard1.firm.example");
            tvQrHint.setText("Готов за Дигитална визитка: Допрете телефона или сканирайте vcard1.firm.example");
        } else if (id == R.id.rbUrl) {
            // Режим: URL запис
            String siteUrl = website.isEmpty() ? "https://firm.example" : website;
            NfcCardService.activeNdefRecord = VCardHelper.createUrlNdef(siteUrl);
            generateQrCode(siteUrl);
            tvQrHint.setText("Готов за фирмен сайт: Допрете телефона или сканирайте firm.example");
        } else if (id == R.id.rbNews) {
            // Режим: Новини
            NfcCardService.activeNdefRecord = VCardHelper.createUrlNdef("https://news.firm.example");
            generateQrCode("https://news.firm.example");
            tvQrHint.setText("Готов за Новини: Допрете телефона или сканирайте news.firm.example");
        } else if (id == R.id.rbSentinel) {
            // Режим: Sentinel
            NfcCardService.activeNdefRecord = VCardHelper.createUrlNdef("https://sentinel.firm.example");
            generateQrCode("https://sentinel.firm.example");
            tvQrHint.setText("Готов за Sentinel: Допрете телефона или сканирайте sentinel.firm.example");
        } else {
            // По подразбиране (вкл. режим на запис на таг)
            NfcCardService.activeNdefRecord = VCardHelper.createVCardNdef(vCardText);
            generateQrCode(vCardText);
            tvQrHint.setText("👉 ДОПРЕТЕ ПРАЗНА NFC КАРТА / ТАГ към телефона за да я запишете!");
        }
    }

    /**
     * Returns trimmed text, or an empty string when getText is null, so callers never need a null
     * check.
     */
    private String getField(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /**
     * Генерира QR код bitmap чрез ZXing QRCodeWriter
     */
    private void generateQrCode(String content) {
        // If encoding fails, the exception is only printed and the ImageView keeps its previous
        // bitmap.
        try {
            int size = 512;
            QRCodeWriter writer = new QRCodeWriter();
            // UTF-8, as ZXing's default ISO-8859-1 turns Cyrillic into "?".
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));

            // The bitmap is sized from the returned matrix rather than from size, so the loops
            // never index outside it.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // RGB_565 stores two bytes per pixel with no alpha, enough for black and white; at
            // 512×512 that is 262144 setPixel calls.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ivQrCode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is skipped while NFC is off; toggling it on and coming back to the activity
        // enables it on the next resume.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be released before onPause returns, so this runs even when the
        // adapter is disabled.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest tag intent.
        setIntent(intent);

        // Ако сме в режим на запис и докоснем таг
        if (rgMode.getCheckedRadioButtonId() == R.id.rbWriteTag) {
            // Outside write mode, discovered tags are delivered here and ignored.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                writeTag(tag);
            }
        }
    }

    /**
     * Builds the vCard from the fields at touch time rather than from activeNdefRecord. An Ndef
     * tag must be writable and large enough, and is then overwritten. Otherwise an NdefFormatable
     * tag is formatted and written in one step. Any exception, such as the tag leaving the field,
     * closes the connection and is shown as a toast.
     */
    private void writeTag(Tag tag) {
        TagTechnology connection = null;
        try {
            // Конструираме vCard за запис на тага
            String name = getField(etName);
            String org = getField(etOrg);
            String title = getField(etTitle);
            String phone = getField(etPhone);
            String email = getField(etEmail);
            String website = getField(etWebsite);
            String vCardText = VCardHelper.buildVCard(name, org, title, phone, email, website);
            byte[] vCardBytes = vCardText.getBytes(StandardCharsets.UTF_8);

            // Прави NdefRecord MIME тип
            NdefRecord record = NdefRecord.createMime("text/vcard", vCardBytes);
            NdefMessage message = new NdefMessage(new NdefRecord[]{record});

            // Опит за запис на таг
            Ndef ndef = Ndef.get(tag);
            // Tracks whichever technology is open so the catch block can close it; it is set
            // before the null check, so it may be null.
            connection = ndef;
            if (ndef != null) {
                ndef.connect();
                if (!ndef.isWritable()) {
                    Toast.makeText(this, "Грешка: Тагът е само за четене (Read-only)!", Toast.LENGTH_LONG).show();
                    ndef.close();
                    return;
                }
                // Compares the tag capacity with the full encoded message, record headers
                // included, not just the vCard bytes.
                if (ndef.getMaxSize() < message.toByteArray().length) {
                    Toast.makeText(this, "Грешка: Няма достатъчно място на картата за целия контакт!", Toast.LENGTH_LONG).show();
                    ndef.close();
                    return;
                }
                // The tag is closed before the toast on success. If the write throws, the catch
                // block closes it instead.
                ndef.writeNdefMessage(message);
                ndef.close();
                Toast.makeText(this, "🎉 Успешно записана NFC визитка върху картата!", Toast.LENGTH_LONG).show();
            } else {
                // Форматиране на нов празен таг
                NdefFormatable format = NdefFormatable.get(tag);
                connection = format;
                if (format != null) {
                    format.connect();
                    format.format(message);
                    format.close();
                    Toast.makeText(this, "🎉 Картата беше форматирана и визитката записана!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Този таг не поддържа NDEF запис!", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // A failing close is ignored so that the original error message is the one shown.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }
            Toast.makeText(this, "Грешка при запис: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
