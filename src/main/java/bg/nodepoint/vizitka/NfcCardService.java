package bg.nodepoint.vizitka;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Host Card Emulation (HCE) Service за емулиране на NFC NDEF Таг (Type 4 Tag).
 * Имплементира ISO 7816-4 APDU команди:
 * 1. SELECT NDEF Application
 * 2. SELECT Capability Container (CC) File
 * 3. SELECT NDEF File
 * 4. READ BINARY
 */
public class NfcCardService extends HostApduService {

    private static final String TAG = "NfcCardService";

    // Статус кодове на APDU отговорите
    private static final byte[] STATUS_SUCCESS = new byte[]{(byte) 0x90, (byte) 0x00};
    private static final byte[] STATUS_FAILED = new byte[]{(byte) 0x6F, (byte) 0x00};
    private static final byte[] CLA_NOT_SUPPORTED = new byte[]{(byte) 0x6E, (byte) 0x00};
    private static final byte[] INS_NOT_SUPPORTED = new byte[]{(byte) 0x6D, (byte) 0x00};
    private static final byte[] FILE_NOT_FOUND = new byte[]{(byte) 0x6A, (byte) 0x82};

    // AID на NDEF приложението на Type 4 Tag
    private static final byte[] NDEF_AID = new byte[]{
            (byte) 0xD2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01
    };

    // Файлови ИД-та
    private static final byte[] CC_FILE_ID = new byte[]{(byte) 0xE1, (byte) 0x03};
    private static final byte[] NDEF_FILE_ID = new byte[]{(byte) 0xE1, (byte) 0x04};

    // Стандартен Capability Container (CC) файл - 15 байта
    private static final byte[] CC_FILE = new byte[]{
            (byte) 0x00, (byte) 0x0F, // CC Length: 15 bytes
            (byte) 0x20,               // Mapping Version: 2.0
            (byte) 0x00, (byte) 0xFF,  // Maximum Read APDU Size: 255
            (byte) 0x00, (byte) 0xFF,  // Maximum Write APDU Size: 255
            (byte) 0x04,               // T (Tag) Field: NDEF File Control TLV
            (byte) 0x06,               // L (Length) Field: 6 bytes
            (byte) 0xE1, (byte) 0x04,  // File ID of NDEF file
            (byte) 0x0F, (byte) 0xFF,  // Maximum NDEF size: 4095 bytes
            (byte) 0x00,               // Read Access: Allow read
            (byte) 0xFF                // Write Access: Deny write
    };

    // Текущо избраният файл по време на APDU сесията
    private enum SelectedFile {
        NONE, CC, NDEF
    }

    /**
     * Session state. It is reset on NDEF application select and on deactivation, so a reader must
     * select the CC or NDEF file before READ BINARY returns data.
     */
    private SelectedFile currentSelectedFile = SelectedFile.NONE;

    // Статична променлива, чрез която UI-то (MainActivity) задава NDEF съобщението
    public static volatile byte[] activeNdefRecord = null;

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Fewer than 4 bytes cannot hold CLA, INS, P1 and P2.
        if (commandApdu == null || commandApdu.length < 4) {
            return STATUS_FAILED;
        }

        byte cla = commandApdu[0];
        byte ins = commandApdu[1];
        byte p1 = commandApdu[2];
        byte p2 = commandApdu[3];

        // 1. SELECT (INS: A4)
        if (ins == (byte) 0xA4) {
            if (p1 == (byte) 0x04 && p2 == (byte) 0x00) {
                // SELECT BY DF NAME (NDEF Application AID)
                int lc = commandApdu[4] & 0xFF;
                // Reads Lc from byte 4 and takes exactly Lc bytes, so the AID or file id must
                // match in full length.
                if (commandApdu.length >= 5 + lc) {
                    byte[] aidInApdu = Arrays.copyOfRange(commandApdu, 5, 5 + lc);
                    if (Arrays.equals(aidInApdu, NDEF_AID)) {
                        Log.d(TAG, "NDEF Application Selected!");
                        currentSelectedFile = SelectedFile.NONE;
                        return STATUS_SUCCESS;
                    }
                }
            } else if (p1 == (byte) 0x00 && p2 == (byte) 0x0C) {
                // SELECT EF (Elementary File by ID)
                int lc = commandApdu[4] & 0xFF;
                if (commandApdu.length >= 5 + lc) {
                    byte[] fileIdInApdu = Arrays.copyOfRange(commandApdu, 5, 5 + lc);
                    if (Arrays.equals(fileIdInApdu, CC_FILE_ID)) {
                        Log.d(TAG, "CC File Selected");
                        currentSelectedFile = SelectedFile.CC;
                        return STATUS_SUCCESS;
                    } else if (Arrays.equals(fileIdInApdu, NDEF_FILE_ID)) {
                        Log.d(TAG, "NDEF File Selected");
                        currentSelectedFile = SelectedFile.NDEF;
                        return STATUS_SUCCESS;
                    }
                    return FILE_NOT_FOUND;
                }
            }
        }

        // 2. READ BINARY (INS: B0)
        if (ins == (byte) 0xB0) {
            // The offset is big-endian across P1:P2, e.g. P1=0x01, P2=0x02 gives 258.
            int readOffset = ((p1 & 0xFF) << 8) | (p2 & 0xFF);
            int le = 0;
            if (commandApdu.length > 4) {
                le = commandApdu[4] & 0xFF;
            }
            if (le == 0) le = 256; // Le = 00 или липсващо означава 256 байта

            byte[] contentToRead = null;

            if (currentSelectedFile == SelectedFile.CC) {
                contentToRead = CC_FILE;
            } else if (currentSelectedFile == SelectedFile.NDEF) {
                // Takes one snapshot of the field so the length prefix and the copy use the same
                // array even if the UI swaps it mid-read.
                byte[] activeRec = activeNdefRecord;
                if (activeRec == null) {
                    activeRec = new byte[0];
                }

                // Изграждаме NDEF File Payload: 2 bytes length prefix + NDEF Message contents
                contentToRead = new byte[2 + activeRec.length];
                // Example: a 20-byte message gives the prefix 00 14 and a 22-byte file.
                contentToRead[0] = (byte) ((activeRec.length >> 8) & 0xFF); // Length MSB
                contentToRead[1] = (byte) (activeRec.length & 0xFF);        // Length LSB
                System.arraycopy(activeRec, 0, contentToRead, 2, activeRec.length);
            }

            if (contentToRead != null) {
                if (readOffset >= contentToRead.length) {
                    return STATUS_FAILED;
                }

                int remainingBytes = contentToRead.length - readOffset;
                // Clamps to what remains. Example: a 22-byte file, offset 2 and Le 256 return 20
                // bytes followed by 90 00.
                int readLength = Math.min(le, remainingBytes);

                byte[] response = new byte[readLength + 2];
                System.arraycopy(contentToRead, readOffset, response, 0, readLength);
                response[readLength] = STATUS_SUCCESS[0];
                response[readLength + 1] = STATUS_SUCCESS[1];
                return response;
            }
        }

        // За останалите команди връщаме, че инструкцията не се поддържа
        return INS_NOT_SUPPORTED;
    }

    @Override
    public void onDeactivated(int reason) {
        // The next reader starts with no file selected.
        currentSelectedFile = SelectedFile.NONE;
        Log.d(TAG, "NFC Deactivated. Reason: " + reason);
    }
}
