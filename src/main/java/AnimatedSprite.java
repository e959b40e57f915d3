/*
 * Holds one sprite's images and a counter bounded to 1..55, and draws the sprite either as one
 * static frame or as a base image with a short two-frame overlay repeated on a cycle. setImages
 * must supply the images before either draw method is used. drawAnimated advances its timer once
 * per call, so the overlay timing is counted in draw calls rather than in milliseconds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵类 - 绘制基础图片，并周期性地在偏移位置叠加两帧图片
 */
public final class AnimatedSprite
{
    /**
     * drawFrame chooses between these two by flipped, while drawAnimated always draws baseImage.
     */
    private Image baseImage, altImage;  // 基础图片与备用图片
    private Image overlayOne, overlayTwo;  // 叠加图片
    private int tick = 0;  // 动画计时器
    /**
     * Holds its value between calls, so each overlay frame stays on screen until a later tick
     * changes the state.
     */
    private byte overlayState;  // 当前叠加状态：0 无，1 第一帧，2 第二帧
    /**
     * Added to the screen position passed to drawAnimated, so the overlay moves with the sprite.
     */
    private int overlayX, overlayY;  // 叠加图片的相对位置偏移

    /**
     * Kept within 1..55 by increase and decrease; getStage derives the stage from it.
     */
    public int value = 10;
    public int tally = 0;
    public int rightAnswers = 0;
    public boolean flipped = false;

    /**
     * 设置图片
     */
    public final void setImages(final Image frameA, final Image frameB, final Image overlay1, final Image overlay2, final int offsetX, final int offsetY)
    {
        baseImage = frameA;
        altImage = frameB;
        overlayOne = overlay1;
        overlayTwo = overlay2;
        overlayX = offsetX;
        overlayY = offsetY;
    }

    /**
     * 清除图片（保留备用图片）
     */
    public final void releaseImages()
    {
        // altImage is kept, so drawFrame with flipped false still has an image to draw after this
        // call.
        baseImage = null;
        overlayOne = null;
        overlayTwo = null;
    }

    /**
     * 获取阶段等级
     */
    public final int getStage()
    {
        // Integer division over the clamped range gives stages 0..6, e.g. the default 10 gives 1
        // and the cap 55 gives 6.
        return value / 8 ;
    }



    /**
     * 增加 value 属性，上限55
     */
    public final void increase(final int amount)
    {
        value += amount;
        // Clamps after adding, so an overshoot such as 50 + 10 ends at 55 rather than 60.
        if(value > 55)
        {
            value = 55;
        }
    }

    /**
     * 减少 value 属性，下限1
     */
    public final void decrease(final int amount)
    {
        value -= amount;
        // Clamps after subtracting, so 3 - 5 ends at 1 and the value never reaches zero.
        if(value < 1)
        {
            value = 1;
        }
    }

    /**
     * 绘制精灵：flipped 时绘制基础图片，否则绘制备用图片
     *
     * @param g 绘图上下文
     */
    public final void drawFrame(final Graphics g, final int screenX, final int screenY)
    {
        // flipped true draws baseImage, which releaseImages sets to null.
        g.drawImage(flipped ? baseImage : altImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制精灵（带叠加动画）
     *
     * 基础图片绘制在给定位置，overlayOne/overlayTwo 按偏移叠加显示
     *
     * @param g 绘图上下文
     */
    public final void drawAnimated(final Graphics g, final int screenX, final int screenY)
    {
        // 动画周期150，更新tick
        if(tick++ > 150)
            tick = 0;

        // 根据tick更新叠加动画状态
        switch(tick)
        {
            // 第一次叠加动画（tick 100-102）
            case 100:
                // tick wraps to 0 only after reaching 151, so one cycle is 152 calls. Within it
                // overlayOne shows for ticks 100-101 and 140-141, and overlayTwo for ticks 102 and
                // 142.
                overlayState = 1;  // 显示 overlayOne
                break;
            case 102:
                overlayState = 2;  // 显示 overlayTwo
                break;
            case 103:
                overlayState = 0;
                break;

            // 第二次叠加动画（tick 140-142）
            case 140:
                overlayState = 1;  // 显示 overlayOne
                break;
            case 142:
                overlayState = 2;  // 显示 overlayTwo
                break;
            case 143:
                overlayState = 0;
                break;
        }

        // 绘制基础图片
        g.drawImage(baseImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);

        // 绘制叠加动画
        if (overlayState == 1)
            g.drawImage(overlayOne, screenX + overlayX, screenY + overlayY, Graphics.TOP | Graphics.LEFT);
        // The overlay is drawn after the base image so that it lies on top.
        if (overlayState == 2)
            g.drawImage(overlayTwo, screenX + overlayX, screenY + overlayY, Graphics.TOP | Graphics.LEFT);
    }
}
