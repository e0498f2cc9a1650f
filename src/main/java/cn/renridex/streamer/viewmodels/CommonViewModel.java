/*
 * Holds state that other components read through LiveData: organisation name and code, camera
 * number, a talkback flag and tally data. Org name, org code and camera number are also written
 * through SPStaticUtils, and code and camera number are read back when an instance is created.
 * Changing the camera number or the talkback flag rewrites the active flag of stored Connection
 * and IncomingConnection entities in ObjectBox. Outgoing connections are treated as pairs per
 * camera: for camera n the first sits at index (n-1)*2, and the second, which follows the talkback
 * flag, sits right after it.
 */
package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;

import com.blankj.utilcode.util.SPStaticUtils;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONObject;

public class CommonViewModel extends ViewModel {
    /**
     * Kept only in memory, so each new instance starts with talkback off; setCameraNo reads it to
     * set the second connection of the chosen pair.
     */
    private boolean isTalkbackOn = false;
    private MutableLiveData<String> orgName = new MutableLiveData<>();
    private MutableLiveData<String> orgCode = new MutableLiveData<>();
    private MutableLiveData<Integer> cameraNo = new MutableLiveData<>();

    private MutableLiveData<JSONObject> tally = new MutableLiveData<>();
    public MutableLiveData<Boolean> isLiveOn = new MutableLiveData<>();

    public MutableLiveData<String> videoSizeList = new MutableLiveData<>();
    public MutableLiveData<String> videoBitrateMode = new MutableLiveData<>();
    public MutableLiveData<String> videoBitrate = new MutableLiveData<>();
    public MutableLiveData<String> deviceInfo = new MutableLiveData<>();

    public CommonViewModel() {
        System.out.println("CommonViewModel initial");
        orgCode.setValue(SPStaticUtils.getString("org_code", ""));
        cameraNo.setValue(SPStaticUtils.getInt("camera_no", 0));
    }

    public void setOrgName(String value) {
        // postValue lets this run on a worker thread, as the connection lookup does; the
        // preference is written at once, while observers see the new name only after the main
        // thread handles the post.
        orgName.postValue(value);
        SPStaticUtils.put("org_name", value);
    }

    public MutableLiveData<String> getOrgName() {
        return orgName;
    }

    public void setOrgCode(String value) {
        System.out.println("setOrgCode:"+ value);
        // An unchanged code is not posted again: the tally fragment fetches the connections on
        // every post, and a fetch sets the code.
        if (!value.equals(orgCode.getValue())) {
            orgCode.postValue(value);
        }
        SPStaticUtils.put("org_code", value);
    }

    public MutableLiveData<String> getOrgCode() {
        return orgCode;
    }

    public void setCameraNo(Integer value) {
        // setValue must run on the main thread, and value must not be null because intValue()
        // unboxes it.
        cameraNo.setValue(value);
        SPStaticUtils.put("camera_no", value.intValue());

        System.out.println("isTalkbackOn:" + isTalkbackOn);

        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        List<Connection> connections = connectionBox.getAll();
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = connections.get(i);
            System.out.println("pos:" + value + " " + "i:" + i + " ");
            // Example: camera 3 activates index 4, sets index 5 to the talkback flag and
            // deactivates every other connection; camera 0 gives indexes -2 and -1, so no
            // connection stays active.
            if ((value-1)*2 == i) {
                connection.active = true;
            } else if ((value-1)*2+1 == i) {
                connection.active = isTalkbackOn;
            } else {
                connection.active = false;
            }
            connectionBox.put(connection);
        }

        Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);
        List<IncomingConnection> incomingConnections = incomingConnectionBox.getAll();
        for (int i = 0; i < incomingConnections.size(); i++) {
            IncomingConnection incomingConnection = incomingConnections.get(i);
            incomingConnection.active = isTalkbackOn;
            incomingConnectionBox.put(incomingConnection);

        }
    }

    public MutableLiveData<Integer> getCameraNo() {
        return cameraNo;
    }

    public void setTalkbackOn(boolean isOn) {
        isTalkbackOn = isOn;

        //按对讲开关设置所有接收连接
        Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);
        List<IncomingConnection> incomingConnections = incomingConnectionBox.getAll();
        for (IncomingConnection incomingConnection : incomingConnections) {
            incomingConnection.active = isOn;
            incomingConnectionBox.put(incomingConnection);
        }

        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        List<Connection> connections = connectionBox.getAll();
        // cameraPos is zero-based; with camera 2 and talkback on, only index 3 becomes active, and
        // unlike setCameraNo, index 2 and all other entries keep their current flags.
        int cameraPos = cameraNo.getValue() - 1;
        System.out.println("size::" + connections.size() + " " + cameraNo.getValue());
        for (Connection connection : connections) {
            int index = connections.indexOf(connection);
            System.out.println("index::" + index);
            System.out.println("streamid:" +connection.streamid);
            if (index == (cameraPos * 2 + 1)) {
                connection.active = isOn;
            }
            connectionBox.put(connection);
        }

    }

    public boolean isTalkbackOn() {
        return isTalkbackOn;
    }

    public void setTally(JSONObject value) {
        // postValue lets tally updates come from any thread; several posts before the main thread
        // runs deliver only the last value.
        tally.postValue(value);
    }

    public MutableLiveData<JSONObject> getTally() {
        return tally;
    }

}
