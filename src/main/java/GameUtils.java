/*
 * Shared static data and helpers for a MIDP game. It holds fixed tables (character stats,
 * profiles, a grid of positions with neighbour links, menu labels, quiz rows) and public mutable
 * fields that any screen can read or set. It also provides drawing helpers for outlined text and
 * for numbers cut from a digit strip, image loading and cropping, random numbers, and a one-record
 * RMS save and load. The static initializer runs once when the class is first used: it fills
 * helpPages from four UTF-16 resources, then creates the Random that nextRandomInt and
 * randomInRange depend on.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
  /**
   * Width of each line buffer in readHelpFile, together with MAX_VECTOR_COUNT, which sets the
   * number of buffered lines; reading stops when either bound is exceeded.
   */
  private static final int VECTOR_SIZE = 40;
  private static final int MAX_VECTOR_COUNT = 30;
	public static byte frameCount, scene, hearts;
  private static Random random;
  public static boolean soundOn;
	public static final int[][] characterStats = {
		{ 1, 0, 10, 25, 27 },
		{ 2, 20, 30, 12, 27 },
		{ 3, 40, 50, 26, 28 }
	};
	public static final String[][] celebrityProfiles = { 
		// Profile: name, measurements, hobby
		{ "林诗织", "85 60 85", "音乐" },
		{ "李如月", "85 65 90", "文学" }, 
		{ "美树原", "88 70 85", "绘画" } 
	};
  public static final int[][] subjectLayout = {
    // {x, y, then four neighbouring entry indices}
    {15, 14, 9, 3, 2, 1},
    {47, 14, 9, 4, 0, 2},
    {79, 14, 9, 5, 1, 0},
    {15, 31, 0, 6, 5, 4},
    {47, 31, 1, 7, 3, 5},
    {79, 31, 2, 8, 4, 3},
    {15, 48, 3, 9, 8, 7},
    {47, 48, 4, 9, 6, 8},
    {79, 48, 5, 9, 7, 6},
    {47, 65, 7, 1, 9, 9}
  };
  public static byte[] saveBuffer = new byte[9];
	/**
	 * Position in this array is the index getLabel takes, e.g. 17 is 声音, 19 is 确定, 20 is 返回, 25
	 * and 26 are 开 and 关.
	 */
	private static String[] menuLabels = new String[] {
		"新游戏", 
		"继续游戏", 
		"读取游戏", 
		"排行榜",
		"游戏设置",
		"帮助说明", 
		"关于",
		"退出",
		".......关于中的内容",
		"游戏简介",
		"使用规则",
		"操作方法",
		"客服信息",
		"......1游戏简介具体内容",
		"......2使用规则具体内容",
		"......3操作方法具体内容",
		"......4客服信息具体内容",
		"声音",
		"请稍候...",
		"确定",
		"返回",
		"请输入姓名：",
		"选择",
		"后退",
		"",
    "开",
    "关",
		"",
		""
	};
	public static final String[][] quizQuestions = { 
		// Questions: question followed by four answers
		{ "超级女声决赛第一名是谁？", "李宇春", "周笔畅", "张靓颖", "何洁" },
		{ "超级女声中《飞》是由谁演唱的？", "何洁", "叶一茜", "周笔畅", "易慧" },
		{ "超级女声中歌手易慧的籍贯是哪里？", "湖南", "河北", "河南", "湖北" },
		{ "非常6+1中的节目主持人是谁？", "李咏", "崔永元", "白岩松", "何炅" },
		{ "下面不是《挑战主持人》的主持人是？", "尉迟琳嘉", "马东", "张绍刚", "叮当" },
		{ "《绝对挑战》是关于什么的节目？", "主持人", "地产", "商业招聘", "选歌手" },
		{ "下面哪个是黄雅莉的支持者名称？", "荔枝", "玉米", "凉粉", "笔迷" },
		{ "哪个节目在2005年开演唱会？", "超级女声", "开心词典", "绝对挑战", "正大综艺" },
		{ "《超市大赢家》里的一共包括几个环节？", "5个", "3个", "4个", "6个" },
		{ "春节晚会中的《千手观音》中领舞是谁？", "邰丽华", "冰雪", "王晶", "张倩" },
		{ "《大长今》的女主角是以下哪位演员？", "李英爱", "李秉勋", "池珍熙", "洪莉娜" },
		{ "《浪漫满屋》中韩智恩的职业是什么？", "小说家", "导游", "侦探", "学生" },
		{ "以下哪一部电视剧是由游戏改编的？", "仙剑", "流星花园", "雪山飞狐", "天堂" },
		{ "《好想好想谈恋爱》是由美国哪部剧改编？", "欲望都市", "六人行", "主妇", "风云" },
		{ "以下哪部剧不是由海岩小说改编的？", "黑冰", "玉观音", "永不瞑目", "便衣警察" },
		{ "《烈火金刚》中是谁亲手点燃细菌船？", "史更新", "齐英", "赵连荣", "赵保中" },
		{ "下面哪部电视剧题材不是抗日类的？", "生死抉择", "平原枪声", "滴血玫瑰", "茶马古道" },
		{ "《上海滩》中周润发饰演哪个角色？", "许文强", "许文生", "陈树楷", "丁力" },
		{ "《金枝欲孽》中福雅为救谁而自尽？", "尔淳", "玉莹", "白扬", "孔武" },
		{ "张国荣主演过以下哪部电视剧？", "侬本多情", "天师执位", "风云", "上海滩" },
		{ "以下哪部剧苏菲玛索没有演过？", "断桥", "勇敢的心", "黑日危机", "心火" },
		{ "蔡依林是哪个星座的？", "处女座", "天蝎座", "金牛座", "射手座" },
		{ "周笔畅的可爱外号是什么？", "机器猫", "考拉熊", "熊宝宝", "桃太郎" },
		{ "麦当娜是哪一年出生的？", "1958", "1968", "1980", "1950" },
		{ "贝克汉姆是哪国人？", "英国", "美国", "法国", "德国" },
		{ "以下哪部是刘德华最新主演的电影？", "童梦奇缘", "暗战", "职业杀手", "阿虎" },
		{ "林志玲曾给以下哪个商品做过广告？", "玉兰油", "碧浪", "达芙尼", "周大福" },
		{ "库尔尼科娃头发颜色是？", "金色", "红色", "亚麻色", "黑色" },
		{ "下面哪个不是李宇春昵称？", "玉米", "小宇", "春哥", "帅帅" },
		{ "下列哪位明星没有和周星驰合作过？", "刘亦菲", "黄胜依", "莫文蔚", "张柏芝" },
		{ "一张单面单层的DVD的容量是多？", "4.7GB", "3.5GB", "8.3GB", "7.3GB" },
		{ "电脑中央处理器的名称是什么？", "CPU", "内存", "显卡", "主板" },
		{ "CPU、硬盘和什么并称为电脑三大件？", "内存", "显卡", "声卡", "鼠标" },
		{ "一般来说，显示器的身价决定于什么？", "显象管", "电源", "纯平", "产地" },
		{ "以下哪个不是电脑操作系统？", "Wimdows", "Linux", "MacOS", "Windows" },
		{ "下面哪种存储格式后的文件最大？", "tiff", "gif", "jpg", "bmp" },
		{ "下面哪一个是蠕虫病毒？", "SCO炸弹", "安哥变种", "博客杀手", "灰鸽子" },
		{ "永久删除是什么加Delete呢？", "Shift", "Ctrl", "Alt", "Tab" },
		{ "以下哪个不是聊天工具？", "IQ", "QQ", "ICQ", "MSN" },
		{ "下列哪个不是硬盘的接口类型？", "PS/2", "SATA", "IDE", "SCSI" },
		{ "《魔兽世界》是哪个公司制造的？", "暴雪", "史克威尔", "艾尼克斯", "卡普空" },
		{ "下列哪个不是《大富翁》的人物？", "小鸣", "孙小美", "钱夫人", "呜咪" },
		{ "《天堂2第四章》中没有什么职业？", "牛头人", "刺客", "巫师", "剑斗士" },
		{ "《反恐精英1》中没有哪种炸弹？", "燃烧弹", "闪光弹", "烟雾弹", "手榴弹" },
		{ "《格兰蒂亚》没在那些平台出现？", "FC", "PS", "SS", "DC" },
		{ "《疯狂坦克2》哪个坦克可免费使用？", "老土", "流星", "飞火", "甲壳虫" },
		{ "《最终幻想8》女主角是谁？", "利诺亚", "尤娜", "蹄法", "蒂娜" },
		{ "《侠盗列车3》不能作哪种运动？", "游泳", "跑步", "跳跃", "蹲下" },
		{ "《英雄无敌3》哪个是7级兵？", "泰坦", "飞龙", "独角魔", "蛇皮兽" },
		{ "《星际》中没有哪个种族？", "兽族", "虫族", "神族", "人族" },
		{ "《变脸》是由哪位导演拍摄的？", "吴宇森", "王家卫", "成龙", "张继忠" },
		{ "《头文字D》是是由哪个国家的漫画改编的？", "日本", "美国", "韩国", "中国" },
		{ "以下哪部电影拍过续集？", "史莱克", "空中危机", "燃情岁月", "后天" },
		{ "《一封陌生女人的来信》是由谁导演并出演的？", "徐静蕾", "周迅", "赵薇", "姜文" },
		{ "下列那部电影导演是迈克尔·贝的？", "珍珠港", "大河恋", "芳芳", "星战" },
		{ "在下列影片中哪部未获得奥斯卡？", "大独裁者", "阿甘", "宾虚", "美丽人生" },
		{ "《我的野蛮女友》中男主角感动女主角的告诫一共有几条？", "10条", "8条", "9条", "11条" },
		{ "《色即是空》中的男主角吃了什么去洗胃？", "面包", "饮料", "饭", "汤" },
		{ "《007-择日再死》中的反派首领是哪个国家的？", "北朝鲜", "德国", "日本", "中国香港" },
		{ "《星球大战》系列从首部到终结片共演义了多少年呢？", "28年", "20年", "23年", "35年" },
		{ "《圣斗士星矢》最新篇是哪一部？", "冥王篇", "海王篇", "天王篇", "北奥神篇" },
		{ "以下《火影忍者》中的角色没有血轮眼的是？", "鹿丸", "卡卡西", "佐助", "鼬" },
		{ "在《海贼王》中谁吃了“响雷果实”？", "艾涅尔", "路飞", "巴基", "亚比达" },
		{ "海贼王路飞在几岁时误吃了恶魔果实？", "7岁", "10岁", "14岁", "3岁" },
		{ "下列哪部动画片不是高桥留美子的？", "月光少年", "一刻公寓", "犬夜叉", "舍利姬" },
		{ "宫崎骏的电影哪一部题材不是关于环保的？", "红猪", "幽灵公主", "百变狸猫", "风之谷" },
		{ "以下哪部作品是幽默搞笑类？", "蜡笔小新", "机动警察", "三只眼", "北斗神拳" },
		{ "下面哪个Flash是我国原创的？", "小破孩", "流氓兔", "小土豆", "煎饼小子" },
		{ "《篮球飞人》海南队的队长是谁？", "阿牧", "鱼柱", "泽北", "花神" },
		{ "《鬼眼狂刀》男主角是被悬赏多少万两的通缉犯？", "100万两", "50万两", "70万两", "200万两" },
		{ "被誉为“新库娃”的是哪一位选手？", "莎拉波娃", "辛吉斯", "格拉芙", "塞莱斯" },
		{ "男子200米个人混合泳世界纪录是哪位选手？", "费尔普斯", "北岛康介", "索普", "扎古尼斯" },
		{ "NBA中“石佛”是哪位球员的绰号？", "邓肯", "艾弗森", "米勒", "皮鹏" },
		{ "98年世界杯足球赛是哪支队伍获得冠军？", "法国", "巴西", "英国", "葡萄牙" },
		{ "WBA2005年越级击败重量级拳王鲁伊兹创造历史的是？", "琼斯", "约翰逊", "塔弗尔", "卡斯蒂洛" },
		{ "下列哪些运动不属于极限运动？", "游泳", "滑板", "直排轮滑", "水上摩托" },
		{ "刘翔在雅典奥运会上以多少秒的成绩夺冠？", "12'91", "12'92", "12'93", "12'90" },
		{ "下列哪种名车不是英国产的？", "雷诺", "美洲虎", "罗孚", "劳斯莱斯" },
		{ "历史上第三个职业大满贯数进入双位数的选手是谁？", "老虎伍兹", "蒙格玛利", "古森", "埃尔斯" },
		{ "罗纳尔多是哪一年出生的？", "1976", "1958", "1965", "1980" },
		{ "以下哪种更容易防止心血管疾病的发生？", "豆奶", "牛奶", "奶粉", "豆奶粉" },
		{ "以下哪种不是抗衰老的保健饮食？", "蛋糕", "鱼类", "蜂蜜", "红枣" },
		{ "以下什么时候喝水对身体好？", "沐浴后", "吃饭时", "跑步时", "被烧伤后" },
		{ "用什么容器泡茶破坏维生素？", "保温杯", "玻璃杯", "紫砂壶", "瓷杯" },
		{ "进食速度过快容易导致？", "肥胖", "瞌睡", "消瘦", "蛀牙" },
		{ "哪项不属于过度饮咖啡容易引发的病症？", "失明", "受孕率低", "心脏病", "效率降低" },
		{ "哪一项不属于不吃早餐引发的结果？", "骨质疏松", "严重伤胃", "缩短寿命", "低血糖" },
		{ "何时吸烟对身体危害最大？", "餐后", "餐前", "晨起", "睡前" },
		{ "男性最佳生育年龄是多少岁到35岁？", "25岁", "22岁", "20岁", "18岁" },
		{ "妇女何时有益受孕？", "精力充沛", "疲劳", "饮酒后", "服药后" }
	};
	public static final short[] menuLabelIds = { 2, 0, 1, 4, 5, 7 };
  public static String[][] helpPages;

	/**
	 * No bounds check: an index outside 0..28 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String getLabel(int index) {
		return menuLabels[index];
	}

	/**
	 * Cuts source into pieces of segmentLength characters, with any shorter remainder as the last
	 * piece; e.g. "abcdefg" with 3 gives "abc", "def", "g", while "abcdef" gives just "abc",
	 * "def". An empty source yields one empty string, and segmentLength must be positive, because
	 * with zero endIndex never advances and the loop never ends.
	 */
	public static String[] splitByLength(String source, int segmentLength) {
		Vector container = new Vector();
		int beginIndex = 0;
		int endIndex = segmentLength;
		while (endIndex < source.length() && endIndex != -1) {
			container.addElement(source.substring(beginIndex, endIndex));
			beginIndex = endIndex;
			endIndex += segmentLength;
		}
		container.addElement(source.substring(beginIndex));
		String[] result = new String[container.size()];
		for (int i = 0; i < container.size(); i++) {
			result[i] = (String) container.elementAt(i);
		}
		return result;
	}

  // Reads UTF-16 text: skips the leading mark and splits lines at CR LF
  private static String[] readHelpFile(String resourcePath) {
    char[][] data = new char[MAX_VECTOR_COUNT][VECTOR_SIZE];
    int[] lengths = new int[MAX_VECTOR_COUNT];
    int row = 0;
    int col = 0;
    // The lookup goes through Object's class, so the path is resolved from the archive root and
    // needs its leading slash.
    InputStream stream = new Object().getClass().getResourceAsStream(resourcePath);
    DataInputStream dis = new DataInputStream(stream);
    try {
      // Discards the first UTF-16 unit, the byte-order mark; a failure here is ignored.
      dis.readChar();
    } catch (IOException e) {
    }
    try {
      // This loop has no normal exit: it ends when readChar throws, usually at end of stream, or
      // when a row or column index passes the buffer bounds.
      for (;;) {
        char c = dis.readChar();
        if (c == '\r') {
          lengths[row] = col;
          row++;
          col = 0;
          // Reads and drops the LF that follows each CR, so it never lands in the next line.
          dis.readChar();
        } else {
          data[row][col] = c;
          col++;
        }
      }
    } catch (Exception e) {
    }
    try {
      dis.close();
    } catch (IOException e) {
    }
    // Only lines closed by CR are counted in row, so trailing text with no line break after it is
    // not returned.
    String[] result = new String[row];
    for (int i = 0; i < row; i++) {
      result[i] = String.valueOf(data[i], 0, lengths[i]);
    }
    return result;
  }

  /**
   * Returns null instead of throwing when the resource is missing or cannot be decoded, so callers
   * must check the result.
   */
  public static final Image loadImage(String resourcePath) {
    Image image = null;
    try {
      image = Image.createImage(resourcePath);
    } catch (Exception e) {
        }
    return image;
  }
  
  // Non-negative random int
  public static int nextRandomInt() {
    // Shifting left and then unsigned right clears the sign bit; e.g. -5 (0xFFFFFFFB) becomes
    // 0x7FFFFFFB, so the result always lies in 0..Integer.MAX_VALUE.
    return random.nextInt() << 1 >>> 1;
  }

	public static int randomInRange(int min, int max) {
		// Both ends are inclusive and max must be at least min: for min 3 and max 5 the span is 3,
		// the remainder is 0..2, and the result is 3..5.
		return nextRandomInt() % (max - min + 1) + min;
	}

  // read == true loads record 1; otherwise the store is recreated holding data
  public static final byte[] readWriteRecord(boolean read, byte[] data, String recordName) {
    // A write with null data returns at once; any read that finds no record or hits an exception
    // returns null.
    byte[] result = null;
    if (data == null && !read) {
      return null;
    }
    if (!read) {
      try {
        // Deleting first means that on a write the reopened store is empty, so the addRecord path
        // runs and setRecord runs only if deletion failed.
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception e) {
              }
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordName, true);
      if (store.getNumRecords() == 0) {
        if (!read) {
          store.addRecord(data, 0, data.length);
        }
      } else if (read) {
        result = store.getRecord(1);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // A failed add or read would leave the store open; it is closed here.
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }
    }
    return result;
  }

    /**
     * Drawing source at (-x, -y) into a new mutable width×height image keeps only the region
     * starting at (x, y); parts outside source stay as the blank image's fill.
     */
    public static Image cropImage(Image source, int x, int y, int width, int height) {
      Image cropped = Image.createImage(width, height);
      Graphics g = cropped.getGraphics();
      g.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
      return cropped;
    }

  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
      int fillColor, int outlineColor) {
    // The text is stamped at all eight one-pixel neighbours in outlineColor, then drawn once on
    // top in fillColor, which stays the current colour afterwards.
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);
    g.setColor(fillColor);
    g.drawString(text, x, y, anchor);
  }

  /**
   * digitCount 0 means the count is derived from number, so 0 or a negative number draws nothing;
   * a larger count pads with leading zeros.
   */
  public static void drawDigits(Graphics g, Image digitImage, int x, int y, int digitWidth,
      int digitHeight, int number, int alignment, int digitCount) {
    if (digitCount == 0) {
      int temp = number;
      while (temp > 0) {
        digitCount++;
        temp /= 10;
      }
    }
    // After this step x is the right edge of the number; any other anchor, such as RIGHT|TOP,
    // already treats x as that edge.
    switch (alignment) {
      case Graphics.HCENTER | Graphics.TOP:
        x += (digitCount * digitWidth) / 2;
        break;
      case Graphics.LEFT | Graphics.TOP:
        x += digitCount * digitWidth;
        break;
    }
    // Digits go right to left, each clipped to its own cell, and the clip stays set to the last
    // cell. Example: 305, width 8, LEFT|TOP at x 10 gives x 34; 5 lands in 26..34, 0 in 18..26, 3
    // in 10..18.
    for (int i = 0; i < digitCount; i++) {
      int offset = digitWidth * i;
      g.setClip(x - digitWidth - offset, y, digitWidth, digitHeight);
      int digit = (number / power(10, i)) % 10;
      // With the image's right edge anchored digit widths to the right of the cell, the strip must
      // hold 0 in its rightmost cell, 1 just left of it, and so on.
      g.drawImage(digitImage, x - offset + digit * digitWidth, y, Graphics.RIGHT | Graphics.TOP);
    }
  }

  /**
   * Integer power for a non-negative exponent by repeated multiplication; e.g. power(10, 3) starts
   * at 10 and multiplies twice to reach 1000.
   */
  private static int power(int base, int exponent) {
    int result = base;
    switch (exponent) {
      case 0:
        return 1;
      case 1:
        return base;
      default:
        break;
    }
    byte counter = 0;
    while (counter < exponent - 1) {
      result *= base;
      counter++;
    }
    return result;
  }

    static {
        // Each array gets one help page; this must run before any caller reads helpPages, and
        // random must exist before the first nextRandomInt call.
        helpPages = new String[][]{readHelpFile("/help0.txt"),
                readHelpFile("/help1.txt"),
                readHelpFile("/help2.txt"),
                readHelpFile("/help3.txt")};
        random = new Random();
    }
}
