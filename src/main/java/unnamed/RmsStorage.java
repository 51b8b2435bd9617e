/*
 * Persists three small settings in MIDP record stores, one store each: the theme byte in "SKIN",
 * an account string in "cuenta", and the session account's pass and alias in "zedid". Each save
 * deletes its store, recreates it and adds one record, so that record gets id 1, the first id of a
 * new store. Strings are written with DataOutputStream.writeUTF and read back with
 * DataInputStream.readUTF from a fixed-size buffer. Exceptions are swallowed: saves give no sign
 * of failure, loadSkin and loadZedid return false, and loadAccount returns "".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RmsStorage {
    public static void saveSkin(){
          RecordStore rs = null;
        try {
            // Deleting first leaves exactly one record after the add. A missing store throws, and
            // that is ignored.
            RecordStore.deleteRecordStore("SKIN");
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore("SKIN", true);
            byte[] b = new byte[1];
            b[0] = Theme.currentTheme;
            rs.addRecord(b, 0, b.length);            
        } catch (Exception e) {
        }finally {
              try {
                    // When opening failed, rs is still null, and the exception this call then
                    // throws is caught.
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
        }
    }

    public static boolean loadSkin(){
        RecordStore rs = null;
        boolean exito = false;
        byte[] r;
        try {
            rs = RecordStore.openRecordStore("SKIN", false);
            // Record 1 is the one saveSkin adds to a fresh store. A missing store or record
            // throws, and the method returns false.
            r = rs.getRecord(1);
            Theme.currentTheme = r[0];
            rs.closeRecordStore();
            exito = true;
        } catch (Exception e2) {
        }finally {
              try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
        }
        return exito;
    }
    
    
    
    /**
     * 
     * @param account Texto para cuenta de una persona.
     */
    public static void saveAccount(String account){
          RecordStore rs = null;
          ByteArrayOutputStream baos;
          DataOutputStream dos;
          byte[] b;
          try {
            RecordStore.deleteRecordStore("cuenta");
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore("cuenta", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // writeUTF puts a two-byte length before the encoded bytes. A string whose encoding
            // passes 65535 bytes throws, and because the store is already deleted, nothing is
            // stored.
            dos.writeUTF(account);
            dos.flush();
            b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            baos.close();
            dos.close();
        } catch (Exception e) {
        }finally {
              try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
        }
    }
    
    /****
     * 
     * @return regresa la cuenta propia de la persona.
     */
    public static String loadAccount(){
        
            RecordStore rs = null;
            String ret = "";
            byte b[];
            ByteArrayInputStream bais;
            DataInputStream dis;
            try {
                rs = RecordStore.openRecordStore("cuenta", false);
                // A record longer than 512 bytes does not fit and makes getRecord throw, so the
                // string read so far, "" on the first record, is returned.
                b = new byte[512];
                bais = new ByteArrayInputStream(b);
                dis = new DataInputStream(bais);
                // Visits record ids from 1 up, and ret keeps the string from the last one.
                // bais.reset rewinds to offset 0 so each record is read from the buffer's start.
                for (int i = 1; i <= rs.getNumRecords(); i++) {
                    rs.getRecord(i, b, 0);
                    ret =  dis.readUTF();
                    bais.reset();
                }
                bais.close();
                dis.close();

            } catch (Exception e) {
            }finally {
                  try {
                        rs.closeRecordStore();
                    } catch (Exception e2) {
                    }
            }
        return ret;
    }
    
    /*****************
     * Guarda la clave y el alias de la cuenta en el registro "zedid".
     */
    public static void saveZedid() {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore("zedid");
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore("zedid", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // pass is written before alias, the order loadZedid reads them in. The store is
            // already deleted if either write throws.
            dos.writeUTF(Session.account.pass);
            dos.writeUTF(Session.account.alias);
            dos.flush();
            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);

            baos.close();
            dos.close();
        } catch (Exception e) {
        }finally {
              try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
        }
    }
    
    public static boolean loadZedid() {
        
        RecordStore rs = null;
        boolean exito = false;
        try {
            rs = RecordStore.openRecordStore("zedid", false);
            // A record longer than 256 bytes makes getRecord throw, and the method returns false.
            byte b[] = new byte[256];
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                rs.getRecord(i, b, 0);
                 Session.account.pass =  dis.readUTF();
                 Session.account.alias = dis.readUTF();
                // Two more strings are read and dropped; saveZedid writes none, so they come from
                // the zeroed rest of the buffer.
                dis.readUTF();
                dis.readUTF();
                bais.reset();
            }
            bais.close();
            dis.close();
            // Reached only when every read in the loop succeeded.
            exito = true;
        } catch (Exception e) {
        }finally {
              try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
        }
       return exito;
    }


    
    
}
