package rs.jallerex;

import android.content.Context;
import android.util.AttributeSet;

import com.nutiteq.MapView;

/**
 * The map of the main screen, inflated from the layout as @id/myMapView. Everything it does comes
 * from MapView.
 */
public class MyMapView extends MapView {

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
