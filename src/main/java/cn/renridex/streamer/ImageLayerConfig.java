package cn.renridex.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * An image overlay: its position and size are fractions of the video frame, zIndex orders layers.
 */
@Entity
public class ImageLayerConfig {
    @Id
    public long id;
    public String name;
    public String url;
    public String cacheUrl;
    public boolean active;
    public int zIndex;
    public float displaySize;
    public float displayPosX;
    public float displayPosY;
}
