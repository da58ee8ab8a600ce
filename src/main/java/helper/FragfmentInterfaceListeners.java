/*
 * Contract a host implements for list fragments: click and long-click reports with a swipe flag,
 * two argument-free actions, and stock data lookups, one of them by ticker list.
 */
package helper;

import com.jalrovan.worldstockmarket.gf.gStk;

import java.util.List;

public interface FragfmentInterfaceListeners {
    void onClicked(int position, int button, boolean from_swipe);

    void onLongClicked(int type, boolean from_swipe);

    void startEditMarketList();

    void switchMarketNews();

    gStk getMMData();

    List<gStk> getTickerData(List<String> ticks);
}
