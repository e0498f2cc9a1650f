/*
 * Persistent record of one stream connection, stored by ObjectBox as an entity whose public fields
 * become stored properties.
 */
package cn.renridex.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Connection {
    /**
     * ObjectBox treats an id of zero as a new object and assigns the next free id when it is put.
     */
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

}
