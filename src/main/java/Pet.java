/*
 * Companion character on team 1, with stats from GameData.petStats and behaviour run by an
 * AnimationController script. A pet comes either from map data through parseData or at run time
 * through load. load reads its image and sprite tables from resources, adds the pet to the scene
 * and places it by the hero. loadSpriteParams must run before the controller is built, since it
 * supplies aiId and resourceId. Once running, tick advances the script and status effects while
 * direction is nonzero.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pet extends MapCharacter {
   private AnimationController controller;
   private int aiId;
   private int level = 10;
   private int resourceId;

   public Pet() {
   }

   public Pet(Image image, byte[][] partSizes, byte[][][] frameParts, byte[][] frameSequences, short[][] partBounds) {
      super(image, partSizes, frameParts, frameSequences, partBounds);
   }

   /**
    * Sets the identity fields and looks up resourceId and aiId, then reads /n/<resourceId>.png and
    * /n/<resourceId>0.hy.
    */
   public final void load(short id) {
      this.attribute = id;
      this.characterIndex = 10;
      this.team = 1;
      this.direction = 1;
      this.sequence = 0;
      this.frame = 0;
      this.loadSpriteParams();
      this.controller = new AnimationController(this, this.aiId);
      this.image = ByteUtils.loadImage(new StringBuffer().append("/n/").append(this.resourceId).toString());
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/n/").append(this.resourceId).append("0.hy").toString()));

      // Any read failure returns at once, so the pet is neither added to the scene nor positioned.
      try {
         // Parts are an unsigned count followed by 4 bytes each. Frames follow as a frame count,
         // each frame holding its own count of 4-byte entries.
         int partCount = stream.readUnsignedByte();
         this.partSizes = new byte[partCount][4];

         for(int i = 0; i < partCount; ++i) {
            stream.readFully(this.partSizes[i]);
         }

         this.frameParts = new byte[stream.readUnsignedByte()][][];

         for(int i = 0; i < this.frameParts.length; ++i) {
            int count = stream.readUnsignedByte();
            this.frameParts[i] = new byte[count][4];

            for(int j = 0; j < count; ++j) {
               stream.readFully(this.frameParts[i][j]);
            }
         }

         int sequenceCount = stream.readUnsignedByte();
         this.frameSequences = new byte[sequenceCount][];

         // each sequence is run-length coded: first half run lengths, second half values
         for(int i = 0; i < sequenceCount; ++i) {
            int length = stream.readUnsignedByte();
            byte[] encoded = new byte[length];
            int total = 0;

            // For example, length 4 with bytes 2, 3, 7, 9 gives runs of 2 and 3 with values 7 and
            // 9. The sequence is then 7, 7, 9, 9, 9 and total is 5. With an odd length, the last
            // byte is read but never used.
            for(int j = 0; j < length; ++j) {
               encoded[j] = stream.readByte();
               if (j < length >> 1) {
                  total += encoded[j];
               }
            }

            this.frameSequences[i] = new byte[total];
            int pos = 0;

            for(int run = 0; run < length >> 1; ++run) {
               for(int j = 0; j < encoded[run]; ++j) {
                  this.frameSequences[i][pos++] = encoded[(length >> 1) + run];
               }
            }
         }

         // Bounds use signed 16-bit counts: a row count, then for each row its length and that
         // many shorts.
         this.partBounds = new short[stream.readShort()][];

         for(int i = 0; i < this.partBounds.length; ++i) {
            this.partBounds[i] = new short[stream.readShort()];

            for(int j = 0; j < this.partBounds[i].length; ++j) {
               this.partBounds[i][j] = stream.readShort();
            }
         }

         stream.close();
      } catch (Exception e) {
         return;
      }

      // After a successful read, the script restarts at label 0, status is cleared and the pet
      // joins the scene before its script resumes. The pet is then placed 20 units lower in y than
      // the hero.
      this.onUpdate();
      this.initState();
      GameScene.getInstance().addMonster(this);
      this.controller.resume();
      this.x = GameState.hero.x;
      this.y = GameState.hero.y + 20;
   }

   public final void parseData(byte[] data) {
      this.characterIndex = 10;
      this.team = 1;
      // This value is only printed, because loadSpriteParams below replaces aiId with the table
      // entry before the controller is built.
      this.aiId = (short)ByteUtils.combine(data[12], data[13]);
      System.out.println(new StringBuffer().append(" aiId : ").append(this.aiId).append(" spriteId : ").append(this.attribute).toString());
      // Bit 0 of byte 15 sets inCharacterList.
      this.inCharacterList = (data[15] & 1) == 1;
      this.loadSpriteParams();
      this.direction = 1;
      this.controller = new AnimationController(this, this.aiId);
      this.onUpdate();
      this.controller.resume();
   }

   public final void onDefeat() {
   }

   public final void paint(Graphics g) {
      // Hidden while direction is 0 or the scene is in state 6.
      if (this.direction != 0 && GameScene.state != 6) {
         super.paint(g);
      }
   }

   public final void onUpdate() {
      this.controller.jumpToLabel((byte)0);
   }

   public final void tick() {
      if (this.direction != 0) {
         if (this.statusEffects[1][0] == 0) {
            this.controller.update();
         }

         this.tickStatus();
      }
   }

   private void loadSpriteParams() {
      // Column 0 is the resource id, column 1 the script id, and columns 2 and 3 go straight into
      // stat entries 1 and 2. The level follows the stage, clamped between minLevel and maxLevel.
      this.resourceId = GameData.petStats[this.attribute][0];
      this.level = GameState.stage;
      if (this.level > GameData.maxLevel) {
         this.level = GameData.maxLevel;
      } else if (this.level < GameData.minLevel) {
         this.level = GameData.minLevel;
      }

      this.aiId = GameData.petStats[this.attribute][1];
      this.statModifiers[0][1] = GameData.petStats[this.attribute][2];
      this.statModifiers[0][2] = GameData.petStats[this.attribute][3];
   }

   /**
    * Left empty, so damage through this call never lowers a pet's health.
    */
   public final void applyDamage(int amount) {
   }

   public final int mapDirection(int direction) {
      // Same pair lookup as for enemies, but in petFlags: direction d reads entries 2d and 2d+1,
      // and negatives pass through.
      return direction < 0 ? direction : this.adjustForHeading(GameData.petFlags[this.attribute][direction << 1], GameData.petFlags[this.attribute][(direction << 1) + 1]);
   }

   // A pet enters the scene with no status effects
   public final void initState() {
      this.clearStatus();
   }
}
