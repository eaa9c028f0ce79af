import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data under src/main/resources/res in the formats that MonkeyKingCanvas reads
 * (loadImage, loadRole, loadMap, loadTalk): blank placeholder images, the roles, small rooms and
 * short talks. Run from the project root: java tools/MakeData.java
 */
public class MakeData {

	static final File RES = new File("src/main/resources/res");

	/** The role files' shared image table: name, width, height, colour. */
	static final Object[][] ROLE_IMAGES = {{"hero.png", 16, 30, 0x3060d0}, {"staff.png", 24, 6, 0xc09030},
			{"fx.png", 24, 24, 0xff8020}, {"shot.png", 8, 8, 0x40e0f0}, {"foe.png", 16, 28, 0xd03030},
			{"flyer.png", 16, 12, 0x9040c0}, {"door.png", 16, 32, 0x806040}, {"npc.png", 16, 30, 0x30a040},
			{"boss.png", 32, 44, 0x801020}, {"item.png", 10, 10, 0xf0d020}};
	static final int HERO = 0, STAFF = 1, FX = 2, SHOT = 3, FOE = 4, FLYER = 5, DOOR = 6, NPC = 7, BOSS = 8, ITEM = 9;

	/** Each map's image table: ground, wall, moving platform, backdrop. */
	static final Object[][] MAP_IMAGES = {{"ground.png", 16, 16, 0x705030}, {"wall.png", 16, 16, 0x808080},
			{"plat.png", 32, 8, 0x50a0a0}, {"sky.png", 16, 16, 0xe8e4bb}};

	public static void main(final String[] args) throws IOException {
		new File(RES, "img").mkdirs();
		new File(RES, "talk").mkdirs();
		writeImages();
		writeRoles();
		writeMaps();
		writeTalks();
	}

	// ---- images: a PNG without its first 16 and last 12 bytes, with a filler byte in the middle

	static void writeImages() throws IOException {
		final Object[][] screens = {{"waplogo", 96, 40, 0x2040a0}, {"gamename", 100, 50, 0xc03020},
				{"menuback", 64, 32, 0xe8d8a0}, {"menuselect", 24, 18, 0xd04020}, {"menuselect2", 90, 30, 0xf0e0b0},
				{"triangle", 15, 20, 0x604020}, {"pauseback", 32, 32, 0x304050}, {"talkkuang", 128, 40, 0xfff8e0},
				{"head123", 104, 41, 0x60a0d0}, {"head4", 31, 31, 0xa06060}, {"head5", 50, 44, 0x6060a0},
				{"head6", 51, 53, 0x60a060}, {"head8", 40, 44, 0xa0a060}, {"blood", 86, 20, 0xc02020},
				{"bossblood", 112, 13, 0x902080}, {"numexp", 70, 7, 0x202020}, {"numlevel", 99, 9, 0x202020}};
		for(final Object[] s : screens) {
			writeImage((String) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3]);
		}
		for(final Object[][] table : new Object[][][] {ROLE_IMAGES, MAP_IMAGES}) {
			for(final Object[] s : table) {
				final String name = (String) s[0];
				writeImage(name.substring(0, name.length() - 4), (Integer) s[1], (Integer) s[2], (Integer) s[3]);
			}
		}
	}

	static void writeImage(final String name, final int w, final int h, final int rgb) throws IOException {
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		final byte[] b = png.toByteArray();
		final int length = b.length - 16 - 12;
		final int half = length / 2;
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, "img/" + name + ".res")));
		out.writeInt(length);
		out.write(b, 16, half + 1);
		out.writeByte(0);
		out.write(b, 16 + half + 1, length - half - 1);
		out.close();
	}

	// ---- roles

	/** A frame: its pieces {image, x, y, w, h}, delay, attack box and body box (null for none). */
	static class Frame {
		List<int[]> pieces = new ArrayList<int[]>();
		int delay;
		int[] attack;
		int[] body;
	}

	/** A role: {roleType, speed, attackRange, damage, hp, patrol distance} and its parts. */
	static class Role {
		String name;
		int[] values;
		List<List<Frame>> parts = new ArrayList<List<Frame>>();
	}

	static final int[] HERO_BODY = {-8, -30, 16, 30};
	static final int[] HERO_HIT = {4, -28, 26, 24};

	/** A part of n frames of one image standing on the role's feet, shrinking by step px a frame. */
	static List<Frame> part(final int image, final int n, final int delay, final int step, final int[] attack,
			final int[] body) {
		final List<Frame> frames = new ArrayList<Frame>();
		final int w = (Integer) ROLE_IMAGES[image][1];
		final int h = (Integer) ROLE_IMAGES[image][2];
		for(int i = 0; i < n; i++) {
			final Frame f = new Frame();
			final int fh = Math.max(2, h - i * step);
			f.pieces.add(new int[] {image, -w / 2, -fh, w, fh});
			f.delay = delay;
			f.attack = attack;
			f.body = body;
			frames.add(f);
		}
		return frames;
	}

	/** The same part with the staff held out over its attack box. */
	static List<Frame> swing(final int n, final int delay, final int[] attack) {
		final List<Frame> frames = part(HERO, n, delay, 0, attack, HERO_BODY);
		for(final Frame f : frames) {
			f.pieces.add(new int[] {STAFF, attack[0], attack[1] + attack[3] / 2, Math.min(24, attack[2]), 6});
		}
		return frames;
	}

	static Role role(final String name, final int... values) {
		final Role r = new Role();
		r.name = name;
		r.values = values;
		return r;
	}

	static Role hero() {
		final Role r = role("wukong", 0, 4, 0, 0, 100, 0);
		final int[] stone = {-10, -26, 20, 26};
		final List<List<Frame>> p = r.parts;
		p.add(part(HERO, 2, 400, 1, null, HERO_BODY)); // 0 idle
		p.add(part(HERO, 3, 160, 2, null, HERO_BODY)); // 1 idle animation
		p.add(part(HERO, 2, 60, 6, null, HERO_BODY)); // 2 crouch and take-off
		p.add(part(HERO, 2, 120, 2, null, HERO_BODY)); // 3 walk
		p.add(part(HERO, 2, 80, 3, null, HERO_BODY)); // 4 rush
		p.add(part(HERO, 1, 100, 0, null, HERO_BODY)); // 5 in the air
		p.add(part(HERO, 1, 100, 0, null, HERO_BODY)); // 6 fall
		p.add(swing(3, 70, HERO_HIT)); // 7-9 the combo
		p.add(swing(3, 70, HERO_HIT));
		p.add(swing(3, 80, new int[] {0, -30, 32, 30}));
		p.add(swing(3, 80, new int[] {0, -28, 32, 24})); // 10 rush attack
		p.add(swing(3, 80, new int[] {-4, -20, 30, 30})); // 11 jump attack
		p.add(part(HERO, 3, 80, 2, null, HERO_BODY)); // 12 freezing cast
		final List<Frame> fire = part(HERO, 4, 90, 0, new int[] {0, -34, 48, 36}, HERO_BODY); // 13 magic fire
		for(final Frame f : fire) {
			f.pieces.add(new int[] {FX, 8, -30, 24, 24});
		}
		p.add(fire);
		p.add(part(HERO, 3, 80, 2, null, stone)); // 14 stoneman
		p.add(part(HERO, 3, 90, 2, new int[] {-24, -20, 48, 22}, stone)); // 15 stone landing
		p.add(part(HERO, 1, 100, 0, null, HERO_BODY)); // 16-18 knockbacks
		p.add(part(HERO, 1, 100, 0, null, HERO_BODY));
		p.add(part(HERO, 1, 100, 0, null, HERO_BODY));
		p.add(part(HERO, 4, 150, 6, null, HERO_BODY)); // 19 death
		p.add(part(FX, 3, 80, 6, null, null)); // 20 offering effect
		p.add(part(SHOT, 2, 80, 2, null, null)); // 21 freezing shot
		p.add(part(FX, 1, 100, 0, null, null)); // 22
		p.add(part(FX, 3, 60, 8, null, null)); // 23 hit effect
		return r;
	}

	static Role goods() {
		final Role r = role("goods", 0, 0, 0, 0, 1, 0);
		final int[] box = {-5, -10, 10, 10};
		for(int i = 0; i < 10; i++) {
			// even parts fall, odd ones are picked up (itemParts); 9 does both
			r.parts.add(part(ITEM, (i % 2 == 1) ? 3 : 2, 100, 3, null, box));
		}
		return r;
	}

	/** An actor: parts 0 idle or walk, 1 attack, 2 death or a second attack, 3 the shot or death, 4 spare. */
	static Role actor(final String name, final int image, final int... values) {
		final Role r = role(name, values);
		final int w = (Integer) ROLE_IMAGES[image][1];
		final int h = (Integer) ROLE_IMAGES[image][2];
		final int[] body = {-w / 2, -h, w, h};
		final int[] hit = {-w / 2 - 20, -h + 2, w + 16, h - 4};
		r.parts.add(part(image, 2, 200, 1, hit, body));
		r.parts.add(part(image, 3, 160, 0, hit, body));
		r.parts.add(part(image, 3, 150, h / 4, hit, body));
		final int type = values[0];
		r.parts.add((type == 17 || type == 23 || type == 24) ? part(SHOT, 2, 100, 1, hit, body)
				: part(image, 3, 150, h / 4, hit, body));
		r.parts.add(part(image, 3, 150, h / 4, hit, body));
		return r;
	}

	static void writeRole(final String file, final Role... roles) throws IOException {
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, file + ".bin")));
		out.writeByte(ROLE_IMAGES.length);
		for(final Object[] image : ROLE_IMAGES) {
			out.writeUTF((String) image[0]);
		}
		out.writeInt(roles.length);
		for(final Role r : roles) {
			out.writeByte(0);
			out.writeUTF(r.name);
			out.writeByte(r.values[0]);
			out.writeByte(0);
			out.writeInt(r.values[1]);
			out.writeInt(r.values[2]);
			out.writeInt(r.values[3]);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(r.values[4]);
			out.writeInt(r.values[5]);
			out.writeByte(r.parts.size());
			out.writeByte(0);
			for(final List<Frame> part : r.parts) {
				out.writeByte(part.size());
				for(final Frame f : part) {
					out.writeByte(f.pieces.size());
					out.writeInt(f.delay);
					out.writeInt(0);
					for(final int[] piece : f.pieces) {
						out.writeByte(piece[0]);
						out.writeInt(piece[1]);
						out.writeInt(piece[2]);
						out.writeInt(0);
						out.writeInt(0);
						out.writeInt(piece[3]);
						out.writeInt(piece[4]);
					}
					out.writeByte(0);
					writeBox(out, f.attack);
					writeBox(out, f.body);
				}
			}
		}
		out.close();
	}

	static void writeBox(final DataOutputStream out, final int[] box) throws IOException {
		out.writeByte(box == null ? 0 : 1);
		if(box != null) {
			for(final int v : box) {
				out.writeInt(v);
			}
		}
	}

	static void writeRoles() throws IOException {
		writeRole("wukong", hero());
		writeRole("goods", goods());
		writeRole("loading", actor("loading", HERO, 0, 0, 0, 0, 1, 0));
		writeRole("shifu");
		// {roleType, speed, attackRange, damage, hp, patrol distance}; roleType 10 is a friendly actor
		writeRole("g0", actor("guide", NPC, 10, 0, 0, 0, 100, 0), actor("companion", NPC, 10, 0, 0, 0, 100, 0),
				actor("master", NPC, 10, 0, 0, 0, 100, 0), actor("pupil", NPC, 10, 0, 0, 0, 100, 0));
		final Role door = actor("door", DOOR, 12, 0, 0, 0, 30000, 0);
		writeRole("g1", door, actor("walker", FOE, 20, 1, 24, 10, 30, 40), actor("pacer", FOE, 6, 2, 24, 10, 30, 48),
				actor("jar", FOE, 11, 0, 0, 0, 10, 0), actor("bat", FLYER, 9, 1, 60, 8, 20, 0));
		writeRole("g2", door, actor("charger", FOE, 7, 2, 30, 12, 40, 40), actor("stomper", FOE, 8, 1, 24, 12, 40, 32),
				actor("archer", FOE, 17, 1, 60, 10, 30, 32), actor("hawk", FLYER, 19, 1, 60, 8, 25, 0));
		writeRole("g3", door, actor("rainer", FOE, 23, 1, 40, 8, 40, 32), actor("plant", FOE, 18, 0, 30, 8, 40, 0),
				actor("guard", FOE, 25, 1, 24, 14, 50, 40), actor("slinger", FOE, 24, 1, 60, 10, 40, 32));
		writeRole("g4", door, actor("twin", FOE, 5, 1, 24, 12, 50, 40), actor("spike", FOE, 22, 1, 24, 10, 50, 48));
		writeRole("b1", actor("b1", BOSS, 13, 1, 30, 12, 200, 0));
		writeRole("b2", actor("b2", BOSS, 14, 2, 30, 14, 240, 0));
		writeRole("b3", actor("b3", BOSS, 15, 2, 30, 14, 260, 0));
		writeRole("b4", actor("b4", BOSS, 16, 2, 34, 16, 300, 0));
	}

	// ---- maps

	static final int GROUND = 1, WALL = 2, PLATFORM = 3, BACKDROP = 4;

	static class Room {
		String name;
		int cols;
		int rows;
		int floor;
		byte[][] ground;
		byte[][] actors;
		byte[][] back;
		List<int[]> drops = new ArrayList<int[]>();
		List<String[]> doors = new ArrayList<String[]>();
		int actorCount;

		/** cols x rows, with the floor's top at row floor; ground cells hold -127 for enemies and drops. */
		Room(final String name, final int cols, final int rows, final int floor) {
			this.name = name;
			this.cols = cols;
			this.rows = rows;
			this.floor = floor;
			this.ground = new byte[rows][cols];
			this.actors = new byte[rows][cols];
			this.back = new byte[rows][cols];
			for(int c = 0; c < cols; c++) {
				for(int r = floor; r < rows; r++) {
					this.back[r][c] = GROUND;
				}
				this.ground[floor][c] = -127;
			}
		}

		/** Backdrop tiles in every empty cell, for the tutor's screen, which the canvas does not clear. */
		Room backdrop() {
			for(int r = 0; r < this.floor; r++) {
				for(int c = 0; c < this.cols; c++) {
					if(this.back[r][c] == 0) {
						this.back[r][c] = BACKDROP;
					}
				}
			}
			return this;
		}

		/** An actor of template t standing on the floor at column c, with its drop table. */
		Room actor(final int c, final int t, final int... drops) {
			this.actors[this.floor - 1][c] = (byte) t;
			this.actorCount++;
			if(drops.length > 0) {
				final int[] d = new int[drops.length + 2];
				d[0] = this.floor - 1;
				d[1] = c;
				System.arraycopy(drops, 0, d, 2, drops.length);
				this.drops.add(d);
			}
			return this;
		}

		/** A wall two tiles high at column c; the floor beside it is no ground for enemies. */
		Room wall(final int c) {
			this.back[this.floor - 1][c] = WALL;
			this.back[this.floor - 2][c] = WALL;
			for(int i = c - 2; i <= c + 2; i++) {
				this.ground[this.floor][i] = 0;
			}
			return this;
		}

		/** No floor from column c0 to c1, and a moving platform over it at column c0. */
		Room pit(final int c0, final int c1, final boolean platform) {
			for(int c = c0; c <= c1; c++) {
				for(int r = this.floor; r < this.rows; r++) {
					this.back[r][c] = 0;
				}
				this.ground[this.floor][c] = 0;
			}
			if(platform) {
				this.back[this.floor][c0] = PLATFORM;
			}
			return this;
		}

		/** A door at column c into level at column tc, standing on floor row tf - 1's bottom. */
		Room door(final int c, final String level, final int tc, final int tf, final int area, final int room,
				final String roles) {
			this.doors.add(new String[] {level, "" + (this.floor - 1), "" + c, "" + (tf - 1), "" + tc, "bm1",
					"" + area, "" + room, roles});
			return this;
		}
	}

	static void writePiece(final DataOutputStream out, final int type, final int[] box, final int[] piece)
			throws IOException {
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(0);
		out.writeByte(type);
		for(final int v : box) {
			out.writeInt(v);
		}
		for(final int v : piece) {
			out.writeInt(v);
		}
	}

	/** A tile of one piece and no steps. */
	static void writeStillTile(final DataOutputStream out, final int type, final int[] box, final int[] piece)
			throws IOException {
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeByte(0);
		writePiece(out, type, box, piece);
	}

	static void writeMap(final Room m) throws IOException {
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, m.name + ".map")));
		out.writeByte(m.cols);
		out.writeByte(m.rows);
		out.writeByte(16);
		out.writeByte(16);
		out.writeByte(MAP_IMAGES.length);
		out.writeByte(4);
		out.writeByte(m.actorCount);
		for(final Object[] image : MAP_IMAGES) {
			out.writeUTF((String) image[0]);
		}
		// tile 1: ground, landed on from above; tile 2: a solid wall
		writeStillTile(out, 1, new int[] {0, 0, 16, 16}, new int[] {0, 0, 0, 0, 0, 16, 16});
		writeStillTile(out, 3, new int[] {0, 0, 16, 16}, new int[] {1, 0, 0, 0, 0, 16, 16});
		// tile 3: a platform that slides 48 px right and back, one piece a step
		final int steps = 12;
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(steps);
		out.writeByte(steps);
		for(int i = 0; i < steps; i++) {
			final int x = 8 * Math.min(i, steps - i);
			writePiece(out, 1, new int[] {x, 0, 32, 8}, new int[] {2, x, 0, 0, 0, 32, 8});
		}
		for(int i = 0; i < steps; i++) {
			out.writeInt(i);
			out.writeInt(150);
			out.writeInt(0);
		}
		// tile 4: a backdrop, no collision
		writeStillTile(out, 0, new int[] {0, 0, 0, 0}, new int[] {3, 0, 0, 0, 0, 16, 16});
		for(int r = 0; r < m.rows; r++) {
			for(int c = 0; c < m.cols; c++) {
				out.writeByte(m.ground[r][c]);
				out.writeByte(m.actors[r][c]);
				out.writeByte(m.back[r][c]);
				out.writeByte(0);
			}
		}
		out.writeByte(m.drops.size());
		for(final int[] d : m.drops) {
			out.writeInt((d.length - 2) / 2);
			for(final int v : d) {
				out.writeInt(v);
			}
		}
		out.writeByte(m.doors.size());
		for(final String[] d : m.doors) {
			for(final String s : d) {
				out.writeUTF(s);
			}
		}
		out.close();
	}

	static void writeMaps() throws IOException {
		// drop tables: {item, weight, ...}; item 5 teaches the room's magic
		final int[] mix = {0, 40, 1, 10, 2, 20, 3, 10, 4, 20};
		final int[] skill = {5, 100};
		// training stages (floor top at y 144), the tutor (y 160), hell and heaven
		writeMap(new Room("m0_0", 40, 12, 9).actor(3, 1).actor(5, 2));
		writeMap(new Room("m0_1", 24, 12, 9).actor(3, 1).actor(5, 2));
		writeMap(new Room("m0_2", 20, 12, 10).backdrop().actor(14, 3).actor(17, 4));
		writeMap(new Room("m0_3", 34, 12, 9).actor(16, 1).actor(18, 2));
		writeMap(new Room("m0_4", 24, 12, 9).actor(10, 1).actor(14, 2));
		writeMap(new Room("m0_5", 40, 12, 9).actor(8, 1).actor(11, 2));
		// area 1: each room's door opens once its magic is learned; room 4 is the boss's
		writeMap(new Room("m1_1", 32, 20, 17).actor(10, 2, mix).actor(16, 2, skill).actor(29, 1)
				.door(29, "m1_2", 2, 17, 1, 2, "g1"));
		writeMap(new Room("m1_2", 40, 20, 17).wall(8).actor(14, 3, mix).actor(19, 4, 2, 50, 3, 50)
				.pit(22, 24, false).actor(28, 5, mix).actor(32, 2, skill).actor(37, 1)
				.door(37, "m1_3", 2, 17, 1, 3, "g1"));
		writeMap(new Room("m1_3", 36, 20, 17).actor(8, 2, skill).pit(13, 19, true).actor(24, 4, 1, 100)
				.actor(33, 1).door(33, "m1_4", 2, 17, 1, 4, "b1"));
		writeMap(new Room("m1_4", 20, 20, 17).actor(14, 1));
		// area 2: room 2 leads on to the boss and into area 3
		writeMap(new Room("m2_1", 34, 17, 14).actor(12, 2, mix).actor(20, 4, mix).actor(31, 1)
				.door(31, "m2_2", 2, 14, 2, 2, "g2"));
		writeMap(new Room("m2_2", 36, 17, 14).actor(8, 5, mix).actor(14, 3, mix).actor(20, 1)
				.door(20, "m3_1", 2, 14, 3, 1, "g3").actor(33, 1).door(33, "m2_3", 2, 14, 2, 3, "b2"));
		writeMap(new Room("m2_3", 20, 17, 14).actor(14, 1));
		// area 3: walking into a door takes it
		writeMap(new Room("m3_1", 32, 17, 14).actor(10, 2, mix).actor(18, 3, mix).door(30, "m3_2", 2, 14, 3, 2,
				"g3"));
		writeMap(new Room("m3_2", 32, 17, 14).actor(10, 4, mix).actor(18, 5, mix).door(30, "m3_3", 2, 14, 3, 3,
				"b3"));
		writeMap(new Room("m3_3", 24, 17, 14).actor(14, 1).door(22, "m4_1", 2, 13, 4, 1, "g4"));
		// area 4
		writeMap(new Room("m4_1", 32, 16, 13).actor(12, 2, mix).actor(20, 3, mix).door(30, "m4_2", 2, 13, 4, 2,
				"g4"));
		writeMap(new Room("m4_2", 32, 16, 13).actor(12, 2, mix).actor(20, 3, mix).door(30, "m4_3", 2, 13, 4, 3,
				"b4"));
		writeMap(new Room("m4_3", 20, 16, 13).actor(14, 1));
	}

	// ---- talks: a line count, then the lines, each starting with its speaker (1 the player)

	static void writeTalk(final int id, final String... lines) throws IOException {
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(RES, "talk/" + id + ".bin")));
		out.writeInt(lines.length);
		for(final String line : lines) {
			out.writeUTF(line);
		}
		out.close();
	}

	static void writeTalks() throws IOException {
		writeTalk(0, "2This way. The mountain path starts here.", "1I am right behind you.");
		writeTalk(1, "2Someone is waiting for us further on.", "0Wait for me!");
		writeTalk(2, "0Are we there yet?", "2Nearly. Keep walking.");
		writeTalk(3, "2You have learned the basics. Now go on alone.", "1I will.");
		writeTalk(4, "2This is the gate of hell. Step lightly.", "1Nothing here frightens me.");
		writeTalk(5, "2Heaven lies ahead. Its guards are strong.", "1Then I will be stronger.");
		writeTalk(6, "2So you want to learn? Show me what you can do.", "1Teach me, master.");
		writeTalk(7, "2Good. You are ready for the mountain.", "1Thank you, master.");
		writeTalk(10, "0Let us part here, brother.", "1Take care on the road.");
		writeTalk(11, "2Who dares to climb my mountain?", "1The one who will beat you.");
		writeTalk(12, "2You will not leave this river.", "1We will see.");
		writeTalk(13, "2I yield. The way to heaven is open.", "1Then I go up.");
		writeTalk(14, "2The dead do not return. Neither will you.", "1Out of my way.");
		writeTalk(15, "2You are stronger than the dead.", "1I know.");
		writeTalk(16, "2This is the last gate. Turn back.", "1Never.");
		writeTalk(17, "2Enough! The heavens bow to you.", "1My journey is done.");
		writeTalk(18, "2A monkey in heaven? Guards!", "1Let them come.");
		writeTalk(19, "2Take this: Magic Fire. Press 0 to cast it.", "1Fire it is.");
		writeTalk(20, "2Take this: the Offering. Press 7 to cast it.", "1Thank you.");
		writeTalk(21, "2Take this: Freezing. Press 9 to cast it.", "1Cold and sharp.");
		writeTalk(22, "2The door stays shut until you learn this room's magic.", "1Then I will find it.");
	}
}
