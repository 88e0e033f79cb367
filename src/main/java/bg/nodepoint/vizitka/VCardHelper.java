/*
 * Builds vCard 3.0 text from contact fields and wraps either that text or a URL into a one-record
 * NDEF message. The output of buildVCard is meant for createVCardNdef, which encodes it as a UTF-8
 * MIME payload. createUrlNdef first replaces a known scheme prefix with a code byte. Both leave
 * the byte layout to createNdefMessage.
 */
package bg.nodepoint.vizitka;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Генерира vCard 3.0 низ и NDEF записи.
 * Не зависи от Android API — само от java.io.
 */
public class VCardHelper {

    public static String buildVCard(String name, String org, String title,
                                    String phone, String email, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\n");
        sb.append("VERSION:3.0\r\n");
        // FN and N both take the whole trimmed name, and N puts it in the second field with the
        // first left empty. Every argument must be non-null, because each one is trimmed.
        sb.append("FN:").append(name.trim()).append("\r\n");
        sb.append("N:;").append(name.trim()).append(";;;\r\n");
        // Optional properties are added only when the trimmed value is not blank.
        if (!org.trim().isEmpty())
            sb.append("ORG:").append(org.trim()).append("\r\n");
        if (!title.trim().isEmpty())
            sb.append("TITLE:").append(title.trim()).append("\r\n");
        if (!phone.trim().isEmpty())
            sb.append("TEL;TYPE=CELL,VOICE:").append(phone.trim()).append("\r\n");
        if (!email.trim().isEmpty())
            sb.append("EMAIL;TYPE=INTERNET,PREF:").append(email.trim()).append("\r\n");
        if (!url.trim().isEmpty())
            sb.append("URL:").append(url.trim()).append("\r\n");
        sb.append("END:VCARD\r\n");
        return sb.toString();
    }

    /**
     * Записва един NDEF запис в стандартен NDEF Message формат:
     * [флаги][type_len][payload_len][type][payload]
     */
    public static byte[] createNdefMessage(byte tnf, byte[] type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The short-record form has a one-byte length, so it holds payloads of 0 to 255 bytes.
        boolean sr = (payload.length < 256);
        // 0xD0 sets the message-begin, message-end and short-record flags, and 0xC0 drops the
        // short-record flag. The one record is both first and last.
        out.write((sr ? 0xD0 : 0xC0) | (tnf & 0x07));
        out.write(type.length);
        if (sr) {
            out.write(payload.length);
        } else {
            // The long form writes four bytes, big-endian; a 300-byte payload gives 00 00 01 2C.
            out.write((payload.length >> 24) & 0xFF);
            out.write((payload.length >> 16) & 0xFF);
            out.write((payload.length >> 8) & 0xFF);
            out.write(payload.length & 0xFF);
        }
        out.write(type, 0, type.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Създава NDEF съобщение с MIME тип text/vcard */
    public static byte[] createVCardNdef(String vCard) {
        byte[] payload = vCard.getBytes(StandardCharsets.UTF_8);
        byte[] mime = "text/vcard".getBytes(StandardCharsets.US_ASCII);
        return createNdefMessage((byte) 0x02, mime, payload); // TNF_MIME_MEDIA
    }

    /** Създава NDEF съобщение с URI (TNF_WELL_KNOWN, RTD "U") */
    public static byte[] createUrlNdef(String url) {
        byte[] type = new byte[]{0x55}; // 'U'
        String u = url.trim();
        int prefix = 0;
        if (u.startsWith("http://www."))  { prefix = 1; u = u.substring(11); }
        else if (u.startsWith("https://www.")) { prefix = 2; u = u.substring(12); }
        else if (u.startsWith("http://"))  { prefix = 3; u = u.substring(7); }
        else if (u.startsWith("https://")) { prefix = 4; u = u.substring(8); }
        byte[] rest = u.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + rest.length];
        payload[0] = (byte) prefix;
        System.arraycopy(rest, 0, payload, 1, rest.length);
        return createNdefMessage((byte) 0x01, type, payload); // TNF_WELL_KNOWN
    }
}
