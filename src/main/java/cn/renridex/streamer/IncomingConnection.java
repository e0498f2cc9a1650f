package cn.renridex.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A stream this device receives (the director's talkback), stored like Connection with its
 * buffering in milliseconds.
 */
@Entity
public class IncomingConnection {
    @Id
    public long id;
    public String name;
    public String url;
    public int mode;
    public boolean active;
    public String username;
    public String password;
    public int auth;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
    public int srtMode;
    public int retransmitalgo;
    public int ristProfile;
    public String originalUri;
    public int buffering;
}
