/*
 * Keeps an HTTP cookie store in sync with a file under the app's data directory. The constructor
 * loads the file into the in-memory BasicCookieStore and then drops expired cookies. Each later
 * single-cookie add writes the whole store back out. The file is a flat run of records written
 * with ObjectOutputStream in this order: name, value, comment, expiry millis, domain, path, secure
 * flag, version. ReadCookies must read them in exactly that order. RogueActivity.activity must be
 * set before construction.
 */
package com.melririx.rogue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class RogueCookieStore extends BasicCookieStore {
    String m_strCookiePath;

    public RogueCookieStore() {
        // Gives a path like dataDir/Data/Cookies.txt. The Data folder isn't created here, so if
        // it's missing, writes fail and are only logged.
        m_strCookiePath = String.format("%s/Data/Cookies.txt", RogueActivity.activity.getApplicationInfo().dataDir);
        RogueActivity.Log_d(String.format("[RogueCookieStore] m_strCookiePath: %s", m_strCookiePath));
        // Reading comes before clearExpired so that expired entries loaded from the file get
        // removed. clearExpired doesn't rewrite the file, so those entries stay on disk until the
        // next addCookie.
        ReadCookies();

        // Get rid of any expired cookie
        clearExpired(new Date());
    }

    // Quick and dirty
    private void ReadCookies() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            try {
                fis = new FileInputStream(m_strCookiePath);
                // The constructor reads the stream header. An empty file throws EOFException,
                // caught as IOException below, and the store starts empty.
                ois = new ObjectInputStream(fis);
            } catch(FileNotFoundException fnfe) {
                // It's ok, sometimes we don't have any cookies yet.
                return;
            } catch(StreamCorruptedException sce) {
                RogueActivity.Log_e(sce, "StreamCorruptedException");
                return;
            } catch(IOException ioe) {
                RogueActivity.Log_e(ioe, "IOException");
                return;
            }

            try {
                // The loop ends only by exception: readUTF at end of file throws EOFException. A
                // record cut off partway also ends here, and its partly read fields are dropped.
                while (true) {
                    String name = ois.readUTF();
                    String value = ois.readUTF();
                    String comment = ois.readUTF();
                    // A cookie saved with no expiry was written as 0, so it reads back as Date(0),
                    // and clearExpired in the constructor then removes it.
                    Date expiryDate = new Date(ois.readLong());
                    String domain = ois.readUTF();
                    String path = ois.readUTF();
                    Boolean isSecure = ois.readBoolean();
                    int version = ois.readInt();

                    BasicClientCookie bcc = new BasicClientCookie(name, value);

                    bcc.setComment(comment);
                    bcc.setDomain(domain);
                    bcc.setExpiryDate(expiryDate);
                    bcc.setPath(path);
                    bcc.setSecure(isSecure);
                    bcc.setVersion(version);

                    // Not this.addCookie: that rewrites the file while it is being read.
                    super.addCookie(bcc);
                }
            } catch(IOException ioe) {
                // Reading stops at the end of the file.
            }
        } finally {
            try {
                // Only the file stream is closed; ois wraps it.
                if(fis != null)
                    fis.close();
            } catch(IOException ioe) {}
        }
    }

    // Quick and dirty
    private void WriteCookies() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // Passing false truncates the file, so each write replaces all previous contents.
            fos = new FileOutputStream(m_strCookiePath, false);
            oos = new ObjectOutputStream(fos);

            Iterator<Cookie> itCookies = this.getCookies().iterator();

            while(itCookies.hasNext()) {
                Cookie cookie = itCookies.next();

                // Nulls are written as empty strings because writeUTF throws on null, so they read
                // back as "" rather than null. A field longer than 65535 encoded bytes throws
                // UTFDataFormatException, which aborts the rest of the write.
                if(cookie.getName() != null)
                    oos.writeUTF(cookie.getName());
                else
                    oos.writeUTF("");

                if(cookie.getValue() != null)
                    oos.writeUTF(cookie.getValue());
                else
                    oos.writeUTF("");

                if(cookie.getComment() != null)
                    oos.writeUTF(cookie.getComment());
                else
                    oos.writeUTF("");

                if(cookie.getExpiryDate() != null)
                    oos.writeLong(cookie.getExpiryDate().getTime());
                else
                    oos.writeLong(0);

                if(cookie.getDomain() != null)
                    oos.writeUTF(cookie.getDomain());
                else
                    oos.writeUTF("");

                if(cookie.getPath() != null)
                    oos.writeUTF(cookie.getPath());
                else
                    oos.writeUTF("");

                oos.writeBoolean(cookie.isSecure());
                oos.writeInt(cookie.getVersion());
            }

            // Closing oos flushes its internal buffer into fos; without this, records could stay
            // unwritten.
            oos.close();
        } catch(IOException ioe) {
            // After a failed write, the file may be left truncated or partly written, while the
            // in-memory store is unaffected.
            RogueActivity.Log_e(ioe, "IOException");
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch(IOException ioe) {}
        }
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        super.addCookie(cookie);

        // The whole store is written out on every cookie add.
        WriteCookies();
    }

    @Override
    public synchronized void addCookies(Cookie[] cookies) {
        super.addCookies(cookies);
    }
}
