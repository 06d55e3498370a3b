/*
 * Provides a checkbox whose button tint can come either from an explicit buttonTint attribute or
 * from a state list built from the theme's colors. The constructor wraps the context with a theme
 * overlay and reads both attributes. It applies buttonTint at once, but only stores the
 * useMaterialThemeColors flag. When the view is attached, the stored flag applies the theme tint,
 * unless a tint is already set. The setter applies or clears that tint. The theme-based list is
 * built lazily on first use and then cached in a field.
 */
package checkbox;

import com.google.android.material.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * 可使用主题颜色着色的复选框
 */
public class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * 默认样式
     */
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Each row is an enabled/checked combination, and its index matches the colors array built in
     * getMaterialThemeColorsTintList. A ColorStateList uses the first row that matches, so the
     * order of rows and colors must stay aligned.
     */
    private static final int[][] ENABLED_STATES = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };
    /**
     * Null until first requested; after that the same list is returned, so its colors reflect the
     * theme as it was at that moment.
     */
    private ColorStateList materialThemeColorsTintList;
    /**
     * Read from XML in the constructor and changed by the setter; onAttachedToWindow acts on it.
     */
    private boolean useMaterialThemeColors;

    /**
     * 配置初始化
     */
    public MaterialCheckBox(Context context, AttributeSet attrs) {
        // Uses the theme's checkboxStyle attribute as the default style, so themed styling still
        // applies when no style is given in XML.
        this(context, attrs, R.attr.checkboxStyle);
    }

    /**
     * Returns the cached list if present; otherwise it builds one. Each color is layered over
     * colorSurface at a given alpha. Enabled and checked uses colorControlActivated at full
     * strength. Enabled and unchecked uses colorOnSurface at 0.54. Both disabled states use
     * colorOnSurface at 0.38, so a disabled box looks the same whether or not it is checked.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeColorsTintList != null) {
            return materialThemeColorsTintList;
        }
        int controlActivatedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
        int onSurfaceColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
        int surfaceColor = MaterialColors.getColor(this, R.attr.colorSurface);

        int[] colors = new int[ENABLED_STATES.length];
        colors[0] = MaterialColors.layer(surfaceColor, controlActivatedColor, 1f);
        colors[1] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54f);
        colors[2] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
        colors[3] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);

        materialThemeColorsTintList = new ColorStateList(ENABLED_STATES, colors);
        return materialThemeColorsTintList;
    }

    /**
     * 附加到窗口时，若启用主题颜色且未设置着色，则应用主题颜色
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check lets a buttonTint set in XML by the constructor, or by other code, take
        // precedence over the theme colors.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * 设置是否使用主题颜色
     *
     * @param useMaterialThemeColors true 使用主题颜色
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        ColorStateList colorStateList =
                this.useMaterialThemeColors ? getMaterialThemeColorsTintList() : null;

        // A null list removes any tint, including one that came from XML.
        CompoundButtonCompat.setButtonTintList(this, colorStateList);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The wrapped context applies the theme overlay, so getContext() below returns the themed
        // context used to resolve attributes.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // 获取新Attributes
        Context themedContext = getContext();
        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);

        // The tint is only applied when the attribute is present; otherwise the inherited tint is
        // left untouched.
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            ColorStateList buttonTintList =
                    MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint);
            CompoundButtonCompat.setButtonTintList(this, buttonTintList);
        }

        // Only stored here; the tint is applied later in onAttachedToWindow. The TypedArray must
        // be recycled after the last read.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }
}
