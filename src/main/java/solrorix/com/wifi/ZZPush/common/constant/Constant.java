package solrorix.com.wifi.ZZPush.common.constant;

public class Constant {
}
