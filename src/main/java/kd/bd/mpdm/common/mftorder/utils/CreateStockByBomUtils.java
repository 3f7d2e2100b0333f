package kd.bd.mpdm.common.mftorder.utils;

public class CreateStockByBomUtils {
}
