/*
 * Holds shared static game constants along with a few mutable static fields (popupWidth,
 * currentIndex, step, selectedRow, levelsToBuy) that act as global state for any code that reads them.
 * The values are plain tables of numbers, colours and text, and no method here computes with them.
 * Their meaning therefore comes from the code that indexes them, and parallel arrays must keep
 * matching lengths where they are read together.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameData {

    public static int popupWidth =160;
    /**
     * Every width and height below is measured with this one small font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static fields initialise in textual order, so font must stay above this line and fontHeight
     * above visibleRows. If moved below, visibleRows would read 0 and divide by zero during class
     * initialisation.
     */
    public static final int fontHeight = font.getHeight();
    /**
     * The width GameScreen gives every character when it places text by character counts.
     */
    public static final int charWidth = font.stringWidth("a");
    public static int currentIndex = 0;
    /**
     * This is the number of font rows that fit in 208 pixels, less one; with a 16-pixel font it is
     * 208/16 - 1 = 12.
     */
    public static int visibleRows = 208/fontHeight - 1;
    public static int step = 1;
    /**
     * Four 0xRRGGBB colours, indexed 0 to 3.
     */
    public static final int[] rankColors = {0x00ff00, 0xffff00,0xff0000,0xff00ff};
    public static final int[] codes={2,82};
    public static final int[] codeFilter={6};
    /**
     * The first column numbers the rows 1 to 6, one more than each row's index.
     */
    public static final int[][] itemTable = {
        {1, 2002, 2082},
        {2, 2004, 2082},
        {3, 2003, 2082},
        {4, 2002, 2082},
        {5, 2004, 2082},
        {6, 2003, 2082}
    };
    /**
     * The first column numbers the rows 1 to 5, following the same scheme as itemTable.
     */
    public static final int[][] shopTable = {
        {1, 3001},
        {2, 3003},
        {3, 3002},
        {4, 3003},
        {5, 3002},
    };
    public static final int[] levelCosts = {6, 6, 6, 10, 10};
    /**
     * prices and amounts are parallel arrays, and each amount is one tenth of the price at the
     * same index; for example, 500 pairs with 50.
     */
    public static final int[] prices = {100, 200, 500, 1000};
    public static final int[] amounts = {10, 20, 50, 100};
    /**
     * Five strictly ascending values, as many as levelCosts holds.
     */
    public static final int[] thresholds = {10, 30, 70, 150, 300};
    public static final String[] heroNames = {
        "Trẻ Rokuro", "Yanzhao", "Yang Dalang", "Yang Erlang", "Pan Renmei", "Hu Yanzhuo", "Hu Yanzan"
    };
    public static final String[][] delimiters = {{"{", "}"}};
    public static final int[] statusColors = {0x00ff00, 0xff0000};
    public static int selectedRow = 0;
    /**
     * Row 0 and column 0 are the identity, so looking up 0 with any index returns that index.
     * Every row is a permutation of 0 to 7; for example, row 4, column 6 gives 2.
     */
    public static final int[][] symmetryTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 6, 7, 4, 5},
        {2, 3, 0, 1, 5, 4, 7, 6},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 1, 2, 3},
        {5, 7, 4, 6, 2, 3, 0, 1},
        {6, 4, 7, 5, 1, 0, 3, 2},
        {7, 5, 6, 4, 3, 2, 1, 0}
    };
    public static final int[][] directions = {{0, 1, -1}, {0, -1, 1}, {1, -1, -1}, {1, 1, 1}};
    /**
     * Each row pairs with the same row of directions. Where the first entry is 0 the second entry
     * is negated, and where it is 1 the third entry is negated; for example, {1, 1, 1} becomes {1,
     * 1, -1}.
     */
    public static final int[][] reverseDirections = {{0, -1, -1}, {0, 1, 1}, {1, -1, 1}, {1, 1, -1}};
    /**
     * This table and rotateOrder are both permutations of 0 to 3, so mapping an index through
     * either stays in range for four-entry tables.
     */
    public static final int[] mirrorOrder = {3, 2, 0, 1};
    public static final int[] rotateOrder = {2, 3, 1, 0};
    /**
     * Each row holds four ascending values, and the second row starts above the first row's last
     * value.
     */
    public static final short[][] levelRanges = {
        {1, 3, 6, 10},
        {15, 17, 20, 24}
    };
    public static final int[] offsets = {-3, -6, 3, 6};
    public static final int[] sizes = {38, 38};
    public static final int[] counts = {5, 5, 5};
    public static int levelsToBuy = 1;
    public static final String[] heroDescriptions = {
        "Người lính anh hùng sau khi cái chết của linh hồn được trở thành một tinh thần chiến đấu, và sử dụng thông minh của linh hồn chiến tranh có thể có được khả năng vô hạn.",
        "Siêu nhanh chóng nâng cấp lên gấp đôi kinh nghiệm Daguai, trình độ của bạn tăng nhanh gấp đôi!",
        "Nếu bạn đang ở trong tự nhiên, không thể tìm thấy các vật tư, bộ dụng cụ y tế, tất nhiên, là một sự lựa chọn khôn ngoan.",
        "Bạn đã là một Warriors Kill đã tích lũy do đó, linh hồn kẻ thù chiến tranh nhiều, bạn có thể trao đổi vàng để trở thành một triệu phú siêu, để mua thiết bị nhiều hơn 100 linh hồn Exchange 1000 vàng",
        "Bạn có nghĩ rằng việc nâng cấp nhanh chóng siêu là không đủ tốt! Sau đó sử dụng các nâng cấp siêu, 666 chiến tranh tâm hồn ngay lập tức tăng cường mức độ của 6 (Giới hạn cấp độ 99, khi đạt giới hạn đó , sẽ không còn nâng cấp)，Không nâng cấp quá nhiều oh !"
    };
    /**
     * Two rows of four texts each, looked up by row and then by column.
     */
    public static final String[][] skillDescriptions = {
        {"Kỹ năng Jinyikuangwu được kích hoạt, nhấn một nút, và ngay lập tức ban hành một kỹ năng liên tục để tăng cường sức mạnh tấn công bằng cách tiêu thụ 200 % nội lực 10, có thể tiếp tục nâng cấp và tăng cường sức mạnh của",
        "Whirlwind súng, kích hoạt các kỹ năng, bấm phím 3, nhân vật chính trở thành một cơn bão, cơn bão nhóm - kẻ thù có thể được chế tác để gây ra thiệt hại nhóm 100%, tiêu thụ của các lực lượng nội bộ của 20, có thể tiếp tục nâng cấp và tăng cường sức mạnh của",
        "Nhấn 7 súng vòng xoay để kích hoạt các kỹ năng, ném hai khẩu súng cơ động, giết chết kẻ thù, một loạt cơ động điện thoại di động với nhân vật chính, 100% thiệt hại, tiêu thụ nội lực của 10, sau khi nâng cấp tăng số lượng điện và xoay của súng",
        "Kỹ năng khả xâm phạm được kích hoạt, nhấn phím 9 để bỏ qua tất cả các thiệt hại, ma thuật không phải là xấu, thời gian chính của ba giây, tiêu thụ nội lực 10, nâng cấp có thể tiếp tục lên đến 18 giây đầu"},
        {"Sudden giết cắt, kích hoạt các kỹ năng cưỡi ngựa, bấm phím 1, sau đó đánh dấu các kẻ thù bao vây chặt chẽ cũng gây thiệt hại 100%, tiêu thụ nội lực 20, nâng cấp sẵn có của nhiều quyền lực hơn",
        "Sóng địa chấn, kích hoạt các kỹ năng, cưỡi ngựa, bấm phím 3, ngoài kết quả 100 % thiệt hại kẻ thù, mà còn để làm cho chóng mặt kẻ thù, một thời gian 3 giây nhiều quyền lực hơn, nâng cấp, tăng cường",
        "Lửa vô lượng, kỹ năng kích hoạt, cưỡi ngựa, theo đến bảy phím trong vòng 3 giây ngọn lửa kẻ thù bệnh, tiếp tục gây thiệt hại 100%, tiêu thụ 20 lực lượng giờ nội bộ, nâng cấp để tăng cường sức mạnh và thời gian chấn thương",
        "Huihun kích hoạt kỹ năng, cưỡi ngựa, bấm phím 9, ngay lập tức khôi phục lại 200 điểm của cuộc sống, tiêu thụ nội lực của 20 thu hồi lên đến 800 điểm của cuộc sống sau khi nâng cấp"}
    };
}
