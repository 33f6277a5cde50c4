// Stands in for com.youzan.sdk.model.goods.GoodsShareModel of the Youzan H5 SDK (not served on
// Maven Central): the share data of a goods page. The app's event reads nothing of it.
package com.youzan.sdk.model.goods;

public class GoodsShareModel {
}
