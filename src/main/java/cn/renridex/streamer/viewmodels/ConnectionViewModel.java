/*
 * Looks up the talkback link for the organisation saved in preferences and turns it into the
 * stored IncomingConnection. initConnections splits the saved org_info string into a name and a
 * code. It posts the code to a web endpoint on a worker thread and parses the reply with Gson into
 * a ResponseModel. On success it records the name and code in CommonViewModel and keeps the
 * entries of type dtalkback with mode request. It then replaces the IncomingConnection box content
 * with one connection built from the first of those entries. Every outcome, errors included, is
 * reported as a message through ToastViewModel.
 */
package cn.renridex.streamer.viewmodels;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.models.ResponseModel;
import cn.renridex.streamer.models.UrlModel;
import cn.renridex.streamer.utils.HttpUtil;
import cn.renridex.streamer.utils.UrlUtil;

import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

public class ConnectionViewModel extends ViewModel {
    public final MutableLiveData<Box<Connection>> connections = new MutableLiveData<>();
    public MutableLiveData<Box<IncomingConnection>> incomingConnections = new MutableLiveData<>();

    public void initConnections(Context context) {
        System.out.println("initConnections");
        // The context must be a ViewModelStoreOwner such as an activity, or the cast throws; both
        // models come from that owner's store, so they are the same instances other code gets from
        // it.
        final ToastViewModel toastModel = new ViewModelProvider((ViewModelStoreOwner) context).get(ToastViewModel.class);
        final CommonViewModel commonModel = new ViewModelProvider((ViewModelStoreOwner) context).get(CommonViewModel.class);
        //根据机构码从服务器获取对讲链接，并初始化incomingConnections
        String orgInfo = SPStaticUtils.getString("org_info");

        //从机构码信息中获取机构码
        Pattern p = Pattern.compile("^(.*)\\|([A-Z0-9]{10,20})$");
        // Example: "Studio A|AB12CD34EF" gives name "Studio A" and code "AB12CD34EF"; the code
        // must be 10 to 20 capital letters or digits at the very end, so a lowercase code or a
        // missing separator fails the match.
        Matcher m = p.matcher(orgInfo);
        if (m.find()) {
            // Android forbids network calls on the main thread, so the request runs here and every
            // LiveData update below uses postValue.
            new Thread(() -> {
                HttpUtil http = new HttpUtil();
                try {
                    // Besides the code, type[] and mode[] are sent as array-style form fields
                    // naming the talkback type and the request mode.
                    final FormBody body = new FormBody.Builder().add("code", m.group(2)).add("type[]", "dtalkback").add("mode[]", "request").build();
                    String json = http.post("https://media.orgstream.example/api/url/urls", body);

                    System.out.println("response:");
                    System.out.println(json);
                    System.out.println("biaozhi 1");
                    Gson gson = new Gson();
                    final ResponseModel res = gson.fromJson(json, ResponseModel.class);
                    // Gson returns null for an empty body; throwing JsonSyntaxException, a
                    // JsonParseException subclass, routes that case into the catch below, which
                    // clears the stored org name and code.
                    if (res == null) {
                        throw new JsonSyntaxException("服务器应答为空");
                    }
                    if (res.isSuccess()) {
                        //设置orgName和orgCode
                        commonModel.setOrgName(m.group(1));
                        commonModel.setOrgCode(m.group(2));

                        toastModel.message.postValue("机构连接配对成功");

                        //使用网址返回的设置
                        ArrayList<UrlModel> results = res.getData();
                        System.out.println(results);

                        //过滤出对讲的链接
                        ArrayList<UrlModel> listenerResults = new ArrayList<>();
                        for (UrlModel result : results) {
                            // Only type dtalkback with mode request is kept; any other type falls
                            // through the switch without being added.
                            switch (result.getType()) {
                                case "dtalkback":
                                    if (result.getMode().equals("request")) {
                                        listenerResults.add(result);
                                    }
                                    break;
                            }
                        }
                        //延迟
                        int latency = SPStaticUtils.getInt("latency");
                        //获得box
                        final Box<IncomingConnection> listenerConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);

                        // With no matching link, the old box content stays and is still posted;
                        // with several, only the first becomes a connection.
                        if (listenerResults.size() > 0) {
                            listenerConnectionBox.removeAll();
                            System.out.println("incomingConnectionBox:" + listenerConnectionBox.count());
                            IncomingConnection connection = getConnection("导播机", listenerResults.get(0));
                            // These override the request-mode values set by getConnection, which
                            // are latency 500, buffering 500 and inactive.
                            connection.latency = 1;
                            connection.buffering = 100;
                            connection.active = true;
                            listenerConnectionBox.put(connection);
                        }

                        incomingConnections.postValue(listenerConnectionBox);
                    } else {
                        toastModel.message.postValue(res.getMessage());
                    }

                } catch (UnknownHostException e) {
                    // UnknownHostException is an IOException, so this clause must come first; in
                    // this case the stored org name and code are kept.
                    toastModel.message.postValue(context.getString(R.string.not_connected));
                } catch (IOException | JsonParseException e) {
                    // Other I/O failures, and an answer that is not the expected JSON, clear the
                    // stored org name and code, but the LiveData values keep their last content.
                    SPStaticUtils.remove("org_name");
                    SPStaticUtils.remove("org_code");
                    System.out.println("exception:" + e.getMessage());
                    toastModel.message.postValue(e.getMessage());
                }
            }).start();
        } else {
            toastModel.message.postValue("机构码不合法");
        }
    }

    //根据URL设置生成IncomingConnection
    private IncomingConnection getConnection(String name, UrlModel result) {
        // Builds an unauthenticated connection from a URL entry. UrlUtil splits the address into
        // url and streamid. Latency, mode and buffering depend on result.getMode().
        IncomingConnection con = new IncomingConnection();
        UrlUtil u = new UrlUtil(result.getUrl());
        con.name = name;
        con.url = u.url;
        con.active = false;
        con.auth = 0;
        // Example: mode request gives latency 500, mode 2 and buffering 500; any other mode gives
        // latency 5000 and mode 0, and leaves buffering at the entity's default.
        if (result.getMode().equals("request")) {
            con.latency = 500;
            con.mode = 2;
        } else {
            con.latency = 5000;
            con.mode = 0;
        }
        con.maxbw = 0;
        con.username = null;
        con.password = null;
        con.passphrase = null;
        con.pbkeylen = 16;
        con.retransmitalgo = 0;
        con.ristProfile = 1;
        con.srtMode = 0;

        if (result.getMode().equals("request")) {
            con.buffering = 500;
            con.streamid = u.streamid;
        } else {
            con.streamid = u.streamid;
        }
        return con;
    }

    private List<Connection> findConnectionByName(Box<Connection> connectionBox, String name) {
        // Returns every Connection whose name equals the given one ignoring case, or an empty list
        // when none matches.
        return connectionBox.query().equal(Connection_.name, name, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();
    }


}
