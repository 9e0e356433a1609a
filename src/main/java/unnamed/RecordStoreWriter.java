/*
 * Stores and loads delimited records in a MIDP record store, extending DelimitedReader for the
 * reading side. To write, call reset(boolean), queue values with the write methods, then call
 * openAndWrite, which opens the store and calls commit. commit joins the values with "|" into one
 * record, adds or replaces it, closes the store and drops the queue, so each record needs its own
 * reset. To read, call openStore, then readRecord to load one record's bytes into the inherited
 * buffer. Most failures set the inherited hasError and errorMessage instead of throwing.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreWriter extends DelimitedReader {

    private RecordStore recordStore;
    /**
     * Values waiting for commit; null after a commit until reset(boolean) runs again.
     */
    private Vector pendingValues;
    /**
     * When true, openAndWrite needs the store's used plus available bytes to be at least 2048 more
     * than the queued bytes.
     */
    private boolean enforceSizeLimit;
    /**
     * Encoded length of the queued values plus one delimiter each, used to size the record buffer.
     */
    private int pendingBytes = 0;

    public RecordStoreWriter() {
        setDelimiter("|");
    }

    public void reset(boolean z) {
        enforceSizeLimit = z;
        pendingValues = new Vector(32, 128);
        pendingBytes = 0;
        finished = false;
    }

    /**
     * Fills a new store with recordCount records, each holding only "N" and a delimiter; an
     * existing store is left alone and reported as success. reset(false) runs on every pass
     * because commit drops the queue, and index 0 makes each write an add. The first failure
     * returns false, possibly after some records were already written.
     */
    public boolean createWithRecords(String storeName, int recordCount) {
        if (storeExists(storeName)) {
            return true;
        }
        for (int i = 0; i < recordCount; i++) {
            try {
                reset(false);
                writeBoolean(false);
                openAndWrite(storeName, 0);
            } catch (Exception exception) {
                return false;
            }
        }

        return true;
    }

    public int openAndWrite(String storeName, int recordIndex) throws RecordStoreFullException, RecordStoreException {
        // Example: with 300 bytes queued, capacity must reach 2348 or RecordStoreFullException is
        // thrown before any record is written.
        if (enforceSizeLimit && getStoreSize(storeName) < 2048 + pendingBytes) {
            throw new RecordStoreFullException();
        }
        try {
            // Index -1 recreates the store empty, so commit then adds the record as its first
            // entry.
            if (recordIndex == -1) {
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (RecordStoreNotFoundException exception)  {
                    // intentionally ignored
                } catch (Exception exception) {
                    // intentionally ignored
                }
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            hasError = true;
            return -1;
        }
        return commit(recordIndex);
    }

    /**
     * Opening with create true makes the store if it is missing; any failure returns 0, which
     * under the size limit makes openAndWrite throw.
     */
    public int getStoreSize(String storeName) {
        int i = 0;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            i = recordStore.getSizeAvailable() + recordStore.getSize();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            // intentionally ignored
        }
        return i;
    }

    public boolean storeExists(String str) {
        String[] strArray = RecordStore.listRecordStores();
        if (strArray != null) {
            for (int i = 0; i < strArray.length; i++) {
                if (strArray[i].equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing store returns false with no error set; a full store is deleted and recreated
     * empty, losing its contents.
     */
    public boolean openStore(String storeName) {
        hasError = false;
        finished = false;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreNotFoundException exception) {
            return false;
        } catch (RecordStoreFullException exception) {
            try {
                RecordStore.deleteRecordStore(storeName);
                recordStore = RecordStore.openRecordStore(storeName, true);
            } catch (Exception exception1) {
                return false;
            }
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    public void readRecord(int recordNumber) {
        reset();
        try {
            // An empty store only marks reading finished; otherwise -1 reads record ID 1.
            if (recordStore.getNumRecords() != 0) {
                if (recordNumber == -1) {
                    recordNumber = 1;
                }
                buffer = new byte[recordStore.getRecordSize(recordNumber)];
                recordStore.getRecord(recordNumber, buffer, 0);
            } else {
                finished = true;
            }
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            hasError = true;
            finished = true;
            buffer = null;
        }
    }

    /**
     * The store is closed even when writeRecord throws, but the queue is dropped only on a normal
     * return.
     */
    public int commit(int recordIndex) throws RecordStoreFullException, RecordStoreException {
        int i = -1;
        try {
            i = writeRecord(recordIndex);
        } finally {
            closeStore();
        }
        pendingValues = null;
        return i;
    }

    public void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        buffer = null;
    }

    public boolean writeInt(int value) {
        writeString(Integer.toString(value));
        return hasError;
    }

    public boolean writeLong(long value) {
        writeString(Long.toString(value));
        return hasError;
    }

    public boolean writeBoolean(boolean value) {
        String str = value ? "Y" : "N";
        writeString(str);
        return hasError;
    }

    /**
     * A null value is stored as empty but still adds a delimiter; "12" with the "|" delimiter in a
     * single-byte encoding adds 3 to pendingBytes. Called after commit without a reset, the null
     * queue fails and is recorded as an error.
     */
    public boolean writeString(String str) {
        try {
            if (str == null) {
                str = "";
            }
            pendingValues.addElement(str);
            pendingBytes += str.getBytes(encoding).length;
            pendingBytes += delimiter.length;
        } catch (Exception exception) {
            hasError = true;
            errorMessage = exception.getMessage();
        }
        return hasError;
    }

    private int writeRecord(int recordNumber) throws RecordStoreFullException, RecordStoreException {
        int i = -1;
        if (pendingValues == null || pendingBytes <= 0) {
            return i;
        }
        byte[] buffer = null;
        pendingValues.trimToSize();
        buffer = new byte[pendingBytes];
        try {
            int j = 0;
            int count = pendingValues.size();
            for (int index = 0; index < count; index++) {
                String str = (String) pendingValues.elementAt(index) + new String(delimiter);
                // Copies the encoded bytes of each value, matching the byte counts that sized the
                // buffer in writeString.
                byte[] bytes = str.getBytes(encoding);
                System.arraycopy(bytes, 0, buffer, j, bytes.length);
                j += bytes.length;
            }
        } catch (UnsupportedEncodingException exception) {
            errorMessage = exception.getMessage();
            hasError = true;
        }
        try {
            if (buffer != null) {
                // Indexes below 1 add a record and return its new ID; any other index overwrites
                // that ID and returns it.
                if (recordNumber < 1) {
                    i = recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    recordStore.setRecord(recordNumber, buffer, 0, buffer.length);
                    i = recordNumber;
                }
            }
        } catch (InvalidRecordIDException exception) {
            errorMessage = exception.getMessage();
            hasError = true;
        } catch (RecordStoreNotOpenException exception) {
            errorMessage = exception.getMessage();
            hasError = true;
        } catch (RecordStoreFullException e) {
            // The store is closed before rethrowing; the second close in commit fails quietly.
            recordStore.closeRecordStore();
            throw e;
        }
        return i;
    }

    public void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception exception) {
            // intentionally ignored
        }
    }
}
