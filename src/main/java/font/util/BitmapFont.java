package font.util;

import javax.microedition.lcdui.Graphics;

import game.SpriteBank;

/// 비트맵 폰트 시스템.
/// 아틀라스의 알파벳·숫자·특수문자 스프라이트로 텍스트를 렌더링하며,
/// 대문자는 variant 0, 소문자는 variant 1을 사용하고 해당 variant가 비어 있으면 다른 쪽으로 대체합니다.
public final class BitmapFont {
	private SpriteBank glyphSheet;

	/// monospaced == true일 때 고정 글자 너비(px).
	public int charWidth = 8;
	/// 글자 간 추가 간격(px).
	public int charSpacing;
	/// true이면 charWidth 고정폭, false이면 스프라이트 가변폭을 사용합니다.
	public boolean monospaced = false;
	/// monospaced == true일 때 고정 줄 높이(px).
	public int lineHeight = 8;

	private int fontId;
	private int variant;

	public BitmapFont() {
		glyphSheet = SpriteBank.getInstance();
	}

	/// 글꼴 레코드 ID를 설정합니다.
	public final void setFontId(int id) {
		fontId = id;
	}

	/// 렌더링에 사용할 글꼴 줄 높이(px)를 반환합니다.
	public final int getHeight() {
		// In proportional mode the line height is the height of frame 0 of variant 0, which is the
		// 'A' glyph.
		return monospaced ? lineHeight :
				glyphSheet.getBounds(fontId, 0, 0)[3];
	}

	/// 문자열이 차지하는 전체 픽셀 너비를 계산합니다.
	/// 각 글자 너비의 합이며, 글자 간격(charSpacing)은 포함하지 않습니다.
	public final int getTextWidth(String str) {
		int len = str.length(), width = 0;
		for (int i = 0; i < len; i++) {
			width += getCharWidth(str.charAt(i));
		}
		return width;
	}

	/// 문자열을 화면에 렌더링합니다.
	/// 각 글자 드로잉 후 (글자 너비 + spacing)만큼 x를 전진시킵니다.
	public final void drawString(Graphics g,
			int x, int y, String str) {
		int len = str.length(), cx = x;
		for (int i = 0; i < len; i++) {
			drawChar(g, cx, y, str.charAt(i));
			// The advance includes charSpacing, which getTextWidth leaves out. For 3 glyphs 8px
			// wide with spacing 2, the cursor moves 30px against a measured width of 24px.
			cx += getCharWidth(str.charAt(i)) + charSpacing;
		}
	}

	/// 단일 문자를 (x, y) 좌표에 렌더링합니다.
	/// findGlyphIndex로 아틀라스 프레임을 결정하며,
	/// 유효하지 않은 문자는 무시됩니다(-1 반환 시 드로잉 생략).
	private void drawChar(Graphics g, int x, int y, char ch) {
		int idx = findGlyphIndex(ch);
		if (idx >= 0) glyphSheet.drawSprite(
				g, fontId, variant, idx, x, y);
	}

	/// 단일 문자의 픽셀 너비를 반환합니다.
	/// 유효하지 않은 문자는 6, monospaced == true이면 고정 charWidth,
	/// false이면 아틀라스 getBounds(...)[2]를 참조합니다.
	private int getCharWidth(char ch) {
		int idx = findGlyphIndex(ch);
		// An unsupported character draws nothing but still takes 6px of advance.
		if (idx < 0) return 6;
		if (monospaced) return charWidth;
		return glyphSheet.getBounds(
				fontId, variant, idx)[2];
	}

	/// 문자에 해당하는 variant를 설정하고 그 안의 글리프 인덱스를 반환합니다.
	/// 지원하지 않는 문자이거나 variant가 비어 있으면 -1을 반환합니다.
	private int findGlyphIndex(char ch) {
		// Callers read the variant field right after this call, so it must run before any
		// getBounds or drawSprite that uses variant.
		int gi = -1;
		if (ch >= 'A' && ch <= 'Z') {
			variant = 0;
			if (glyphSheet.countPartsAt(fontId, variant) <= 0) {
				variant = 1;
			}
			// An uppercase letter falls back to the lowercase variant when variant 0 has no parts,
			// and lowercase does the reverse.
			gi = ch - 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			variant = 1;
			if (glyphSheet.countPartsAt(fontId, variant) <= 0) {
				variant = 0;
			}
			gi = ch - 'a';
		} else if (ch >= '0' && ch <= '9') {
			variant = 2;
			gi = ch - '0';
		} else if (ch >= '!' && ch <= '/') {
			variant = 3;
			gi = ch - '!';
		} else if (ch >= ':' && ch <= '@') {
			variant = 4;
			gi = ch - ':';
		} else if (ch == '|') {
			// Slot 15 comes after the fifteen entries '!' through '/' (slots 0 to 14).
			variant = 3;
			gi = 15;
		} else if (ch == '~') {
			// Slot 7 comes after the seven entries ':' through '@' (slots 0 to 6).
			variant = 4;
			gi = 7;
		}
		// For an unsupported character, variant keeps the previous character's value, but gi is
		// already -1.
		if (glyphSheet.countPartsAt(fontId, variant) <= 0) gi = -1;
		return gi;
	}
}
