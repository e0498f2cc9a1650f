package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Whether the TVU bonding router is switched on.
 */
public class TvuViewModel extends ViewModel {
    public final MutableLiveData<Boolean> isTvuOn = new MutableLiveData<>(false);
}
