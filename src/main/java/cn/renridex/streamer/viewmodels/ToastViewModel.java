package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Messages that the screen shows as toasts; workers post them from any thread.
 */
public class ToastViewModel extends ViewModel {
    public final MutableLiveData<String> message = new MutableLiveData<>();
}
