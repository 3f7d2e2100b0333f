package kd.bd.mpdm.common.stockchange.utils;

public class StockChangeImportUtils {
}
