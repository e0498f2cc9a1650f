/*
 * Binds the first three stored Connection records to editable rows of a RecyclerView and writes
 * each edit back to the ObjectBox record whose id is the row position + 1. Each row's text watcher
 * passes the text to saveStreamUrl, which parses it into url and streamid; the row's checkbox
 * stores the record's active flag. An observer on the shared isLiveOn LiveData locks the row's
 * inputs while live is on. Bound holders are kept by position so that scan results
 * (setConnectionUrl) and enableSetting can reach rows outside a bind. The context must be an
 * Activity that is also a ViewModelStoreOwner and a LifecycleOwner.
 */
package cn.renridex.streamer.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;

import com.blankj.utilcode.util.ClipboardUtils;
import com.xuexiang.xqrcode.XQRCode;

import io.objectbox.Box;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionAdapter extends RecyclerView.Adapter<ConnectionAdapter.ViewHolder> {
    /**
     * Holders indexed by the adapter position they last bound; positions not yet bound hold null.
     * setConnectionUrl and enableSetting look rows up here.
     */
    private List<ViewHolder> holders = new ArrayList<>();

    private Context context;

    /**
     * Fetched from the activity's ViewModelStore, so isLiveOn is the same LiveData that other
     * users of that store post to.
     */
    private CommonViewModel commonViewModel;
    private ToastViewModel toastViewModel;

    /**
     * Loaded once in the constructor and only read after that; writes go to the record with id
     * position + 1, not to these objects.
     */
    private List<Connection> connectionList;

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView mTitle;
        private final AppCompatImageButton mBtnPaste;
        private final AppCompatImageButton mBtnScan;
        private final AppCompatImageButton mBtnClear;
        private final AppCompatCheckBox mCheckbox;
        private final AppCompatEditText mEditText;
        // the listeners of the row it was bound to last
        private TextWatcher mWatcher;
        private Observer<Boolean> mLiveObserver;

        public ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.connection_title);
            mBtnPaste = view.findViewById(R.id.btn_paste);
            mBtnScan = view.findViewById(R.id.btn_scan);
            mBtnClear = view.findViewById(R.id.btn_clear);
            mCheckbox = view.findViewById(R.id.checkbox);
            mEditText = view.findViewById(R.id.conn_name);
        }

        public AppCompatTextView getTitleTextView() {
            return mTitle;
        }

        public AppCompatImageButton getPasteImageButton() {
            return mBtnPaste;
        }

        public AppCompatImageButton getScanImageButton() {
            return mBtnScan;
        }

        public AppCompatImageButton getClearImageButton() {
            return mBtnClear;
        }

        public AppCompatCheckBox getCheckbox() {
            return mCheckbox;
        }

        public AppCompatEditText getEditText() {
            return mEditText;
        }
    }

    public ConnectionAdapter(Context context) {
        this.context = context;

        // Both casts throw ClassCastException unless the context is a ViewModelStoreOwner, such as
        // a ComponentActivity.
        commonViewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(CommonViewModel.class);
        toastViewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(ToastViewModel.class);

        // find(0, 3) returns at most three records from offset 0, so the list never shows more
        // than three rows; with fewer stored records there are fewer rows.
        connectionList = ObjectBox.get().boxFor(Connection.class)
                .query()
                .build()
                .find(0,
                        3);//获取0-2的连接信息
        System.out.println("count:");
        System.out.println(connectionList.size());
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.connection, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The adapter position, not the parameter, selects the record and is captured by every
        // listener below, so the scan request code and the written record id both come from it.
        int index = holder.getAdapterPosition();
        System.out.println("index:" + index);

        Connection connection = connectionList.get(index);

        //放入list
        while (holders.size() <= index) {
            // Pads with nulls so set works when a later position binds first; for example, binding
            // position 2 into an empty list adds three nulls and then stores the holder at index
            // 2.
            holders.add(null);
        }
        holders.set(index, holder);

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        holder.getTitleTextView().setText("直播地址" + (index + 1) + ":");
        // Pasting only sets the text, and the watcher added below then saves it; clearing and scan
        // results work the same way.
        holder.getPasteImageButton().setOnClickListener(view -> {
            holder.getEditText().setText(ClipboardUtils.getText().toString());
        });
        holder.getScanImageButton().setOnClickListener(view -> {
            // The row index is the scan request code, so the activity can pass the result back
            // through setConnectionUrl with the same index.
            XQRCode.startScan((Activity) context, index);//传递索引号到Activity
        });
        holder.getClearImageButton().setOnClickListener(view -> {
            holder.getEditText().setText("");
        });
        // The listeners of the row this holder showed before are taken off, and the stored text
        // is set before the watcher is added, so filling the row writes no record.
        holder.getEditText().removeTextChangedListener(holder.mWatcher);
        holder.getCheckbox().setOnCheckedChangeListener(null);
        commonViewModel.isLiveOn.removeObserver(holder.mLiveObserver);
        holder.getEditText().setText(connection.originalUri);
        holder.getEditText().addTextChangedListener(holder.mWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println("beforeTextChanged " + charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, so each typed character saves the record once more.
                System.out.println("onTextChanged " + charSequence);
                System.out.println(charSequence.toString().startsWith("rtmp://"));
                System.out.println(charSequence.toString().startsWith("srt://"));
                if (charSequence.toString().isEmpty()) {
                    // Unchecking here fires the checkbox listener set later in this bind, which
                    // also stores active = false for this record.
                    holder.getCheckbox().setChecked(false);
                    holder.getCheckbox().setEnabled(false);

                    saveStreamUrl(index, charSequence.toString());
                } else {
                    holder.getCheckbox().setEnabled(true);

                    saveStreamUrl(index, charSequence.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                System.out.println("afterTextChanged " + editable);

            }
        });

        //如果地址不为空,则出现复选框,否则变灰
        if (connection.url != null && !connection.url.isEmpty()) {
            //不灰色
            System.out.println("getCheckbox.enable");
        } else {
            // The enabled state follows the stored url rather than the text; the isLiveOn observer
            // below overrides it whenever it delivers a value.
            holder.getCheckbox().setEnabled(false);
            System.out.println("getCheckbox.disable");
        }
        //设置是否选中
        holder.getCheckbox().setChecked(connection.active);
        //绑定状态改变监听器
        holder.getCheckbox().setOnCheckedChangeListener((compoundButton, isChecked) -> {
            System.out.println("index::" + index);
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            // Re-reads the record by id index + 1 so this write keeps url and streamid saved by
            // the watcher since binding.
            Connection record = box.get(index + 1);
            System.out.println("url:" + record.url);
            record.active = isChecked;
            box.put(record);
        });
        // While live is on, every input in the row is locked so addresses cannot change
        // mid-stream; the checkbox of an empty row stays off.
        commonViewModel.isLiveOn.observe((LifecycleOwner) context, holder.mLiveObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isOn) {
                // Uses the current text length, so a row whose text was cleared stays disabled
                // when live turns off.
                holder.getCheckbox().setEnabled(!isOn && holder.getEditText().length() > 0);
                holder.getEditText().setEnabled(!isOn);
                holder.getPasteImageButton().setEnabled(!isOn);
                holder.getScanImageButton().setEnabled(!isOn);
                holder.getClearImageButton().setEnabled(!isOn);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes from the list loaded in the constructor, so records added to the
        // database later do not add rows.
        return connectionList.size();
    }

    /**
     * 通过扫描后设置url地址
     *
     * @param index
     * @param url
     */
    public void setConnectionUrl(int index, String url) {
        // Setting the text runs the row's watcher, which saves the address. The position must
        // already have been bound, because unbound entries are null or past the end of holders.
        holders.get(index).getEditText().setText(url);
    }

    /**
     * Dims disabled controls to half opacity and restores full opacity when enabled. It does
     * nothing until at least one holder has been stored, then walks positions 0 to getItemCount()
     * - 1.
     */
    public void enableSetting(boolean enabled) {
        if (holders.size() > 0) {
            float alpha = enabled ? 1.0f : 0.5f;
            for (int i = 0; i < getItemCount(); i++) {
                holders.get(i).getPasteImageButton().setEnabled(enabled);
                holders.get(i).getPasteImageButton().setAlpha(alpha);
                holders.get(i).getScanImageButton().setEnabled(enabled);
                holders.get(i).getScanImageButton().setAlpha(alpha);
                holders.get(i).getClearImageButton().setEnabled(enabled);
                holders.get(i).getClearImageButton().setAlpha(alpha);
                holders.get(i).getCheckbox().setEnabled(enabled);
                holders.get(i).getCheckbox().setAlpha(alpha);
                holders.get(i).getEditText().setEnabled(enabled);
                holders.get(i).getEditText().setAlpha(alpha);
            }
        }
    }

    /**
     * Saves the edited text to the record with id index + 1. An empty text clears url and
     * streamid. Text that does not parse as a URI, has no scheme, or is an srt address without
     * a stream id returns before put, so nothing is stored. Any exception leaves the record
     * unchanged.
     */
    private void saveStreamUrl(int index, String originalUri) {

        System.out.println("saveStreamUrl " + index + " " + originalUri + " " + originalUri.isEmpty());

        try {
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);

            // Position 0 maps to record id 1, position 2 to id 3.
            Connection connection = box.get(index + 1);
            connection.originalUri = originalUri;//原始URL地址
            if (originalUri.isEmpty()){
                connection.url = "";
                connection.streamid = "";
            }else {
                URI uri = null;
                try {
                    uri = new URI(originalUri);

                } catch (URISyntaxException e) {
                    System.out.println("URISyntaxException:" + e.getMessage());
                    return;
                }
                System.out.println(uri);
                String scheme = uri.getScheme();
                System.out.println(scheme);
                if (scheme == null) {
                    System.out.println("scheme is null");

                    return;
                }

                boolean isSrt = SettingsUtils.UriResult.isSrt(scheme);
                System.out.println("isSrt:" + isSrt);
                if (isSrt) {
                    //检测是不是带streamid的流
                    String[] split = originalUri.split("\\?streamid=");
                    System.out.println(split);
                    if (split.length < 2) {
                        Toast.makeText(context, "地址格式错误", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        connection.url = split[0];//服务器地址
                        connection.streamid = split[1];//流栈
                    }

                } else {
                    // Non-srt schemes such as rtmp store the whole text as url and leave the
                    // stored streamid as it was.
                    connection.url = originalUri;

                }
                System.out.println("connection.url::" + connection.url);
            }
            box.put(connection);
        } catch (Exception e) {
        }
    }



    /**
     * Registers an isLiveOn observer tied to the activity's lifecycle that only prints a marker
     * line.
     */
    private void subscribe() {
        commonViewModel.isLiveOn.observe((LifecycleOwner) context, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isOn) {
                System.out.println("222222222");
            }
        });
    }
}
