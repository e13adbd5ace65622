package wheel;

import com.dj.djmhome.pickerview.datePicker.WheelView;

/**
 * Told when the current item of a WheelView changes (by scrolling or by setCurrentItem).
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
