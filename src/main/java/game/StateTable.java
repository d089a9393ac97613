/*
 * Maps the small integer fields of seven handler kinds to a pair of ints, group and variant, which
 * are left in two public fields instead of being returned. setField writes the input fields that
 * resolve later reads. Both methods choose the handler kind from an explicit index. If the index
 * is negative, they find the kind by matching the target's exact class against the prototypes
 * built in the constructor. Any input combination the tables do not list leaves group and variant
 * as they were, so results carry over from one resolve call to the next on the same instance.
 */
package game;

// Resolves a (group, variant) pair from the type and sub-state fields of one of
// seven handler kinds. A negative index means the handler kind is looked up from
// the target's class.
public final class StateTable
{
  /**
   * Output of resolve, paired with variant. It starts at 0 like any int field and is only changed
   * by resolve when the inputs hit a listed case. After an unmatched call it still holds the pair
   * from the previous match, which may belong to a different target.
   */
  public int group;
  /**
   * Each branch of resolve assigns group and variant together, so the two fields always change as
   * a pair. A caller should read both right after the resolve call it cares about, because the
   * next matching call on this instance replaces them.
   */
  public int variant;

  /**
   * One instance per handler kind, in createObject order. indexOf compares only their classes.
   */
  private Object[] prototypes = new Object[7];

  /**
   * Builds a new set of seven prototypes for each table instance. createObject returns a non-null
   * object for every index 0..6. This lets indexOf call getClass on every slot without a null
   * check.
   */
  public StateTable() {
    // The bound 7 matches both the array length and the range of indexes createObject handles.
    // Raising it alone would store nulls and make indexOf throw NullPointerException.
    for (int i = 0; i < 7; i++) {
      prototypes[i] = createObject(i);
    }
  }

  /**
   * The case numbers here define the handler index used everywhere else. prototypes[i] comes from
   * createObject(i), indexOf returns that same i, and the switches in setField and resolve assume
   * this numbering (0 MoveState up to 5 City, 6 Indicator). Reordering these cases without
   * renumbering those switches would make a negative index cast the target to the wrong class and
   * throw ClassCastException. Any index outside 0..6 returns null.
   */
  public static Object createObject(int index) {
    switch (index) {
      case 0:
        return new MoveState();
      case 1:
        return new Decoration();
      case 2:
        return new BattleUnit();
      case 3:
        return new Enemy();
      case 4:
        return new MenuItem();
      case 5:
        return new City();
      case 6:
        return new Indicator();
      default:
        return null;
    }
  }

  /**
   * Maps a target to its handler index by exact runtime class. A subclass instance of one of the
   * seven classes matches no slot, and a null target throws NullPointerException at getClass. The
   * seven prototypes come from seven differently named classes, so at most one slot can match and
   * the scan order does not change the answer.
   */
  private int indexOf(Object target) {
    for (int i = 0; i < 7; i++) {
      // Class objects are compared with ==, which is an identity test. It ignores inheritance, so
      // it is stricter than instanceof.
      if (prototypes[i].getClass() == target.getClass()) {
        return i;
      }
    }
    // No prototype has this class. setField and resolve both fall to their default branch on -1,
    // so the call quietly does nothing.
    return -1;
  }

  /**
   * Writes one input field on a target. When the index is not negative it is trusted: a target of
   * another class throws ClassCastException before any write, and a null target passes the cast
   * and then throws NullPointerException on the field store. The value is stored unchecked. For
   * example, setField(-1, city, 2, 1) finds City at slot 5 and sets faceTo to 1.
   */
  public final void setField(int index, Object target, int field, int value) {
    // A negative index costs up to seven class comparisons on every call. Passing the known index
    // skips the lookup but moves the burden of matching the class onto the caller.
    if (index < 0) {
      index = indexOf(target);
    }
    // Field numbering per kind is 0 state / 1 variant, 0 kind / 1 sub, 0 type / 1 motion
    // (BattleUnit), 0 type / 1 mode (Enemy), 0 itemId, and 0 cityId / 1 motion / 2 faceTo. These
    // are exactly the inputs resolve reads for each kind. There is no case 6, so an Indicator
    // target is accepted and ignored.
    switch (index) {
      case 0:
        {
          MoveState moveState = (MoveState)target;
          // Any field number not listed below, including negatives, hits default. Nothing is
          // written and no error is raised.
          switch (field) {
            case 0:
              moveState.state = value;
              break;
            case 1:
              moveState.variant = value;
              break;
            default:
              break;
          }
          break;
        }
      case 1:
        {
          Decoration decoration = (Decoration)target;
          switch (field) {
            case 0:
              decoration.kind = value;
              break;
            case 1:
              decoration.sub = value;
              break;
            default:
              break;
          }
          break;
        }
      case 2:
        {
          // The cast is the only type check. An index of 2 with a target of another class fails
          // here rather than writing into the wrong object.
          BattleUnit unit = (BattleUnit)target;
          switch (field) {
            case 0:
              unit.type = value;
              break;
            case 1:
              unit.motion = value;
              break;
            default:
              break;
          }
          break;
        }
      case 3:
        {
          Enemy enemy = (Enemy)target;
          switch (field) {
            case 0:
              enemy.type = value;
              break;
            case 1:
              enemy.mode = value;
              break;
            default:
              break;
          }
          break;
        }
      case 4:
        {
          // Field 1 or higher is silently dropped for this kind, because resolve reads only itemId
          // from a MenuItem.
          MenuItem menuItem = (MenuItem)target;
          switch (field) {
            case 0:
              menuItem.itemId = value;
              break;
            default:
              break;
          }
          break;
        }
      case 5:
        {
          // resolve reads all three City fields together. A field not set here keeps whatever
          // value the object already had, and that old value is still used in the lookup.
          City city = (City)target;
          switch (field) {
            case 0:
              city.cityId = value;
              break;
            case 1:
              city.motion = value;
              break;
            case 2:
              city.faceTo = value;
              break;
            default:
              break;
          }
          break;
        }
      // This branch covers index 6 and the -1 returned for an unknown class. Both are accepted
      // without effect.
      default:
        break;
    }
  }

  /**
   * Reads the input fields of the target and walks nested switches: two levels for most kinds,
   * three for City, one for MenuItem. Each listed leaf assigns both group and variant. Nothing is
   * returned, so callers first set the inputs, then call resolve, then read the two public fields.
   * Inputs with no listed case leave the previous pair unchanged instead of clearing it.
   */
  public final void resolve(int index, Object target) {
    // The lookup here is the same as in setField. With a negative index and a class that is not
    // among the prototypes, the switch below gets -1 and changes nothing.
    if (index < 0) {
      index = indexOf(target);
    }
    // Uses the same numbering as createObject. Index 6 and an unfound class have no case, so the
    // previous result stays in place.
    switch (index) {
      // MoveState uses state 0..7 as the outer key and variant as the inner key. In most states
      // the variant number is passed through unchanged, and only the group depends on state.
      // States 3, 5 and 6 are the exceptions.
      case 0:
        {
          MoveState moveState;
          switch ((moveState = (MoveState)target).state) {
            // State 0 copies variant 0..9 straight into group 3. For example, variant 4 gives (3,
            // 4). Variant 10 or a negative variant leaves the previous pair.
            case 0:
              switch (moveState.variant) {
                case 0: group = 3; variant = 0; break;
                case 1: group = 3; variant = 1; break;
                case 2: group = 3; variant = 2; break;
                case 3: group = 3; variant = 3; break;
                case 4: group = 3; variant = 4; break;
                case 5: group = 3; variant = 5; break;
                case 6: group = 3; variant = 6; break;
                case 7: group = 3; variant = 7; break;
                case 8: group = 3; variant = 8; break;
                case 9: group = 3; variant = 9; break;
                default: break;
              }
              break;
            // State 1 passes variants 0..5 through into group 6. Its range is narrower than state
            // 0, so variant 6..9 here leaves the old result.
            case 1:
              switch (moveState.variant) {
                case 0: group = 6; variant = 0; break;
                case 1: group = 6; variant = 1; break;
                case 2: group = 6; variant = 2; break;
                case 3: group = 6; variant = 3; break;
                case 4: group = 6; variant = 4; break;
                case 5: group = 6; variant = 5; break;
                default: break;
              }
              break;
            // State 2 passes variants 0..8 through into group 4.
            case 2:
              switch (moveState.variant) {
                case 0: group = 4; variant = 0; break;
                case 1: group = 4; variant = 1; break;
                case 2: group = 4; variant = 2; break;
                case 3: group = 4; variant = 3; break;
                case 4: group = 4; variant = 4; break;
                case 5: group = 4; variant = 5; break;
                case 6: group = 4; variant = 6; break;
                case 7: group = 4; variant = 7; break;
                case 8: group = 4; variant = 8; break;
                default: break;
              }
              break;
            // State 3 lists only variants 0, 5, 6 and 7, so variants 1..4 keep the previous pair.
            // Variant 0 goes to group 5, and 5..7 keep their number in group 10. State 7 supplies
            // group 10 variants 0..4, so the two states together cover group 10 variants 0..7
            // exactly once.
            case 3:
              switch (moveState.variant) {
                case 0: group = 5; variant = 0; break;
                case 5: group = 10; variant = 5; break;
                case 6: group = 10; variant = 6; break;
                case 7: group = 10; variant = 7; break;
                default: break;
              }
              break;
            // State 4 passes variants 0..10 through into group 8. This is the widest pass-through
            // range in the MoveState table.
            case 4:
              switch (moveState.variant) {
                case 0: group = 8; variant = 0; break;
                case 1: group = 8; variant = 1; break;
                case 2: group = 8; variant = 2; break;
                case 3: group = 8; variant = 3; break;
                case 4: group = 8; variant = 4; break;
                case 5: group = 8; variant = 5; break;
                case 6: group = 8; variant = 6; break;
                case 7: group = 8; variant = 7; break;
                case 8: group = 8; variant = 8; break;
                case 9: group = 8; variant = 9; break;
                case 10: group = 8; variant = 10; break;
                default: break;
              }
              break;
            // State 5 copies variants 0..4 into group 9. Variants 5..7 become 2*variant-4 (5 gives
            // 6, 6 gives 8, 7 gives 10). Variants 8..10 move to group 7 as 2*variant-15 (8 gives
            // 1, 9 gives 3, 10 gives 5).
            case 5:
              switch (moveState.variant) {
                case 0: group = 9; variant = 0; break;
                case 1: group = 9; variant = 1; break;
                case 2: group = 9; variant = 2; break;
                case 3: group = 9; variant = 3; break;
                case 4: group = 9; variant = 4; break;
                case 5: group = 9; variant = 6; break;
                case 6: group = 9; variant = 8; break;
                case 7: group = 9; variant = 10; break;
                case 8: group = 7; variant = 1; break;
                case 9: group = 7; variant = 3; break;
                case 10: group = 7; variant = 5; break;
                default: break;
              }
              break;
            // State 6 fills the gaps left by state 5. Variants 0..2 become group 9 variant
            // 2*variant+5 (0 gives 5, 2 gives 9). Variants 3..6 become group 7 variant
            // 2*(variant-3) (3 gives 0, 6 gives 6), and 7 and 8 keep their number in group 7.
            // Between states 5 and 6, each group 9 variant 0..10 and each group 7 variant 0..8 is
            // produced exactly once.
            case 6:
              switch (moveState.variant) {
                case 0: group = 9; variant = 5; break;
                case 1: group = 9; variant = 7; break;
                case 2: group = 9; variant = 9; break;
                case 3: group = 7; variant = 0; break;
                case 4: group = 7; variant = 2; break;
                case 5: group = 7; variant = 4; break;
                case 6: group = 7; variant = 6; break;
                case 7: group = 7; variant = 7; break;
                case 8: group = 7; variant = 8; break;
                default: break;
              }
              break;
            // State 7 passes variants 0..4 through into group 10. The higher group 10 variants
            // come from state 3.
            case 7:
              switch (moveState.variant) {
                case 0: group = 10; variant = 0; break;
                case 1: group = 10; variant = 1; break;
                case 2: group = 10; variant = 2; break;
                case 3: group = 10; variant = 3; break;
                case 4: group = 10; variant = 4; break;
                default: break;
              }
              break;
            // A state outside 0..7 keeps the previous pair, whatever the variant is.
            default: break;
          }
          break;
        }
      case 1:
        {
          Decoration decoration;
          // Decoration uses kind as the outer key and sub as the inner key. In every kind that
          // reads sub except kind 16, sub 12 gives (24, 3). So that value works as a common result
          // regardless of kind. Kinds 17, 18 and 19 never read sub.
          switch ((decoration = (Decoration)target).kind) {
            // Kind 2 maps sub 0 to variant 1 and sub 1 to variant 2. Subs 2..11 keep the previous
            // pair.
            case 2:
              switch (decoration.sub) {
                case 0: group = 24; variant = 1; break;
                case 1: group = 24; variant = 2; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 3 sends sub 1 to (24, 3), the same pair as its sub 12 case. So only sub 0,
            // giving variant 14, is specific to this kind.
            case 3:
              switch (decoration.sub) {
                case 0: group = 24; variant = 14; break;
                case 1: group = 24; variant = 3; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 4 splits its subs into two runs. Subs 0..3 give variants 7..10 (sub+7), and
            // subs 4..7 give variants 15..18 (sub+11); for example sub 5 gives (24, 16). Subs
            // 8..11 keep the previous pair.
            case 4:
              switch (decoration.sub) {
                case 0: group = 24; variant = 7; break;
                case 1: group = 24; variant = 8; break;
                case 2: group = 24; variant = 9; break;
                case 3: group = 24; variant = 10; break;
                case 4: group = 24; variant = 15; break;
                case 5: group = 24; variant = 16; break;
                case 6: group = 24; variant = 17; break;
                case 7: group = 24; variant = 18; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 5 gives variant sub+4 for subs 0..2. For example, sub 2 gives (24, 6).
            case 5:
              switch (decoration.sub) {
                case 0: group = 24; variant = 4; break;
                case 1: group = 24; variant = 5; break;
                case 2: group = 24; variant = 6; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 6 ignores the exact sub within 0..11, and every one of them gives (24, 0). Only
            // sub 12 differs. A sub of 13 or more, or a negative sub, leaves the old pair.
            case 6:
              switch (decoration.sub) {
                case 0: group = 24; variant = 0; break;
                case 1: group = 24; variant = 0; break;
                case 2: group = 24; variant = 0; break;
                case 3: group = 24; variant = 0; break;
                case 4: group = 24; variant = 0; break;
                case 5: group = 24; variant = 0; break;
                case 6: group = 24; variant = 0; break;
                case 7: group = 24; variant = 0; break;
                case 8: group = 24; variant = 0; break;
                case 9: group = 24; variant = 0; break;
                case 10: group = 24; variant = 0; break;
                case 11: group = 24; variant = 0; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kinds 9 through 12 produce group 87 for their regular subs, yet sub 12 still gives
            // group 24, variant 3, like the other kinds. Group 87 pairs are also produced by
            // BattleUnit and Enemy targets, so a group value alone does not identify the handler
            // kind.
            case 9:
              switch (decoration.sub) {
                case 0: group = 87; variant = 0; break;
                case 1: group = 87; variant = 3; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 10 gives (87, 6) for any sub 0..11. Kinds 11 and 12 below follow the same shape
            // with variants 1 and 5.
            case 10:
              switch (decoration.sub) {
                case 0: group = 87; variant = 6; break;
                case 1: group = 87; variant = 6; break;
                case 2: group = 87; variant = 6; break;
                case 3: group = 87; variant = 6; break;
                case 4: group = 87; variant = 6; break;
                case 5: group = 87; variant = 6; break;
                case 6: group = 87; variant = 6; break;
                case 7: group = 87; variant = 6; break;
                case 8: group = 87; variant = 6; break;
                case 9: group = 87; variant = 6; break;
                case 10: group = 87; variant = 6; break;
                case 11: group = 87; variant = 6; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 11 gives (87, 1) for any sub 0..11. Sub 12 is the one value that gives a
            // different pair.
            case 11:
              switch (decoration.sub) {
                case 0: group = 87; variant = 1; break;
                case 1: group = 87; variant = 1; break;
                case 2: group = 87; variant = 1; break;
                case 3: group = 87; variant = 1; break;
                case 4: group = 87; variant = 1; break;
                case 5: group = 87; variant = 1; break;
                case 6: group = 87; variant = 1; break;
                case 7: group = 87; variant = 1; break;
                case 8: group = 87; variant = 1; break;
                case 9: group = 87; variant = 1; break;
                case 10: group = 87; variant = 1; break;
                case 11: group = 87; variant = 1; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 12 gives (87, 5) for any sub 0..11.
            case 12:
              switch (decoration.sub) {
                case 0: group = 87; variant = 5; break;
                case 1: group = 87; variant = 5; break;
                case 2: group = 87; variant = 5; break;
                case 3: group = 87; variant = 5; break;
                case 4: group = 87; variant = 5; break;
                case 5: group = 87; variant = 5; break;
                case 6: group = 87; variant = 5; break;
                case 7: group = 87; variant = 5; break;
                case 8: group = 87; variant = 5; break;
                case 9: group = 87; variant = 5; break;
                case 10: group = 87; variant = 5; break;
                case 11: group = 87; variant = 5; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 16 has no sub 12 case, so here sub 12 keeps the previous pair instead of giving
            // (24, 3). Sub 4 is the only one that goes to group 18. Subs 0, 1, 5, 6 and 7 give
            // (15, 0), subs 2 and 3 give (15, 1), and sub 8 gives (15, 2).
            case 16:
              switch (decoration.sub) {
                case 0: group = 15; variant = 0; break;
                case 1: group = 15; variant = 0; break;
                case 2: group = 15; variant = 1; break;
                case 3: group = 15; variant = 1; break;
                case 4: group = 18; variant = 0; break;
                case 5: group = 15; variant = 0; break;
                case 6: group = 15; variant = 0; break;
                case 7: group = 15; variant = 0; break;
                case 8: group = 15; variant = 2; break;
                default: break;
              }
              break;
            // Kinds 17 and 18 set their pair without reading sub, so any sub value, even a
            // negative one or 12, gives the same result.
            case 17:
              group = 16; variant = 0;
              break;
            case 18:
              group = 16; variant = 1;
              break;
            // Kind 19 also ignores sub and gives (32, 0) every time.
            case 19:
              group = 32; variant = 0;
              break;
            // Kind 21 gives variant equal to sub for subs 0 and 1 in group 12.
            case 21:
              switch (decoration.sub) {
                case 0: group = 12; variant = 0; break;
                case 1: group = 12; variant = 1; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 22 reorders subs 0..3 into variants 3, 2, 0, 1. So sub 2 gives (13, 0), not
            // (13, 2). All four group 13 variants are reached once.
            case 22:
              switch (decoration.sub) {
                case 0: group = 13; variant = 3; break;
                case 1: group = 13; variant = 2; break;
                case 2: group = 13; variant = 0; break;
                case 3: group = 13; variant = 1; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 23 passes subs 0..2 through as group 11 variants.
            case 23:
              switch (decoration.sub) {
                case 0: group = 11; variant = 0; break;
                case 1: group = 11; variant = 1; break;
                case 2: group = 11; variant = 2; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kind 25 is an irregular lookup. Subs 3 and 8 both give variant 5, and subs 5 and 9
            // both give variant 7. Sub 11 has no case and keeps the previous pair. Group 14
            // variants 1, 8 and 10 are never produced by this table.
            case 25:
              switch (decoration.sub) {
                case 0: group = 14; variant = 6; break;
                case 1: group = 14; variant = 11; break;
                case 2: group = 14; variant = 0; break;
                case 3: group = 14; variant = 5; break;
                case 4: group = 14; variant = 2; break;
                case 5: group = 14; variant = 7; break;
                case 6: group = 14; variant = 3; break;
                case 7: group = 14; variant = 9; break;
                case 8: group = 14; variant = 5; break;
                case 9: group = 14; variant = 7; break;
                case 10: group = 14; variant = 4; break;
                case 12: group = 24; variant = 3; break;
                default: break;
              }
              break;
            // Kinds 0, 1, 7, 8, 13, 14, 15, 20, 24, any kind above 25 and any negative kind are
            // not listed. For these, resolve leaves group and variant as they were.
            default: break;
          }
          break;
        }
      case 2:
        {
          BattleUnit unit;
          // BattleUnit uses type as the outer key and motion as the inner key. Types 2, 5 and 13
          // and any type above 18 have no case and keep the previous pair. Motion 40 leaves the
          // type's own group in every listed type except 10: it gives (25, 0) for the
          // plain-grouped types and (87, 2) for types 14 to 18.
          switch ((unit = (BattleUnit)target).type) {
            // Types 0, 1, 3, 7 and 10 share one layout of four-motion blocks. Motions 0..3 and 26
            // give variant 0, 8..11 give 1, 16..19 give 2, and 4..7, 12..15, 20..23, 27..30 and
            // 35..38 give 3. For example, motion 13 gives (57, 3) here. Motions 24 and 31..34 are
            // not listed and keep the previous pair.
            case 0:
              switch (unit.motion) {
                case 0: group = 57; variant = 0; break;
                case 1: group = 57; variant = 0; break;
                case 2: group = 57; variant = 0; break;
                case 3: group = 57; variant = 0; break;
                case 4: group = 57; variant = 3; break;
                case 5: group = 57; variant = 3; break;
                case 6: group = 57; variant = 3; break;
                case 7: group = 57; variant = 3; break;
                case 8: group = 57; variant = 1; break;
                case 9: group = 57; variant = 1; break;
                case 10: group = 57; variant = 1; break;
                case 11: group = 57; variant = 1; break;
                case 12: group = 57; variant = 3; break;
                case 13: group = 57; variant = 3; break;
                case 14: group = 57; variant = 3; break;
                case 15: group = 57; variant = 3; break;
                case 16: group = 57; variant = 2; break;
                case 17: group = 57; variant = 2; break;
                case 18: group = 57; variant = 2; break;
                case 19: group = 57; variant = 2; break;
                case 20: group = 57; variant = 3; break;
                case 21: group = 57; variant = 3; break;
                case 22: group = 57; variant = 3; break;
                case 23: group = 57; variant = 3; break;
                // Motions 25 and 39 are where these similar types differ. Type 0 gives variants 5
                // and 4 here, while types 1 and 3 give 4 and 3.
                case 25: group = 57; variant = 5; break;
                case 26: group = 57; variant = 0; break;
                case 27: group = 57; variant = 3; break;
                case 28: group = 57; variant = 3; break;
                case 29: group = 57; variant = 3; break;
                case 30: group = 57; variant = 3; break;
                case 35: group = 57; variant = 3; break;
                case 36: group = 57; variant = 3; break;
                case 37: group = 57; variant = 3; break;
                case 38: group = 57; variant = 3; break;
                case 39: group = 57; variant = 4; break;
                // Motion 40 gives the same pair, (25, 0), for types 0, 1, 3, 4, 6, 7, 8, 9, 11 and
                // 12.
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 1 repeats type 0's layout in group 54. It differs only at motion 25, giving
            // variant 4, and motion 39, giving variant 3.
            case 1:
              switch (unit.motion) {
                case 0: group = 54; variant = 0; break;
                case 1: group = 54; variant = 0; break;
                case 2: group = 54; variant = 0; break;
                case 3: group = 54; variant = 0; break;
                case 4: group = 54; variant = 3; break;
                case 5: group = 54; variant = 3; break;
                case 6: group = 54; variant = 3; break;
                case 7: group = 54; variant = 3; break;
                case 8: group = 54; variant = 1; break;
                case 9: group = 54; variant = 1; break;
                case 10: group = 54; variant = 1; break;
                case 11: group = 54; variant = 1; break;
                case 12: group = 54; variant = 3; break;
                case 13: group = 54; variant = 3; break;
                case 14: group = 54; variant = 3; break;
                case 15: group = 54; variant = 3; break;
                case 16: group = 54; variant = 2; break;
                case 17: group = 54; variant = 2; break;
                case 18: group = 54; variant = 2; break;
                case 19: group = 54; variant = 2; break;
                case 20: group = 54; variant = 3; break;
                case 21: group = 54; variant = 3; break;
                case 22: group = 54; variant = 3; break;
                case 23: group = 54; variant = 3; break;
                case 25: group = 54; variant = 4; break;
                case 26: group = 54; variant = 0; break;
                case 27: group = 54; variant = 3; break;
                case 28: group = 54; variant = 3; break;
                case 29: group = 54; variant = 3; break;
                case 30: group = 54; variant = 3; break;
                case 35: group = 54; variant = 3; break;
                case 36: group = 54; variant = 3; break;
                case 37: group = 54; variant = 3; break;
                case 38: group = 54; variant = 3; break;
                case 39: group = 54; variant = 3; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 3 uses group 51 with the same variants as type 1. It is the only type of this
            // layout that also lists motion 32, mapped to variant 0.
            case 3:
              switch (unit.motion) {
                case 0: group = 51; variant = 0; break;
                case 1: group = 51; variant = 0; break;
                case 2: group = 51; variant = 0; break;
                case 3: group = 51; variant = 0; break;
                case 4: group = 51; variant = 3; break;
                case 5: group = 51; variant = 3; break;
                case 6: group = 51; variant = 3; break;
                case 7: group = 51; variant = 3; break;
                case 8: group = 51; variant = 1; break;
                case 9: group = 51; variant = 1; break;
                case 10: group = 51; variant = 1; break;
                case 11: group = 51; variant = 1; break;
                case 12: group = 51; variant = 3; break;
                case 13: group = 51; variant = 3; break;
                case 14: group = 51; variant = 3; break;
                case 15: group = 51; variant = 3; break;
                case 16: group = 51; variant = 2; break;
                case 17: group = 51; variant = 2; break;
                case 18: group = 51; variant = 2; break;
                case 19: group = 51; variant = 2; break;
                case 20: group = 51; variant = 3; break;
                case 21: group = 51; variant = 3; break;
                case 22: group = 51; variant = 3; break;
                case 23: group = 51; variant = 3; break;
                case 25: group = 51; variant = 4; break;
                case 26: group = 51; variant = 0; break;
                case 27: group = 51; variant = 3; break;
                case 28: group = 51; variant = 3; break;
                case 29: group = 51; variant = 3; break;
                case 30: group = 51; variant = 3; break;
                // Motion 32 is listed here but not for types 0, 1, 7 or 10, which keep their
                // previous pair on it.
                case 32: group = 51; variant = 0; break;
                case 35: group = 51; variant = 3; break;
                case 36: group = 51; variant = 3; break;
                case 37: group = 51; variant = 3; break;
                case 38: group = 51; variant = 3; break;
                case 39: group = 51; variant = 3; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 4 lists only some motions: 0..3, 8..11, 16..19, 25, 26, 28..30, 39 and 40.
            // Motions such as 4..7, 12..15, 20..24, 27 and 35..38 keep the previous pair. So a
            // target of this type can be left showing an unrelated older result.
            case 4:
              switch (unit.motion) {
                case 0: group = 33; variant = 0; break;
                case 1: group = 33; variant = 0; break;
                case 2: group = 33; variant = 0; break;
                case 3: group = 33; variant = 0; break;
                case 8: group = 33; variant = 1; break;
                case 9: group = 33; variant = 1; break;
                case 10: group = 33; variant = 1; break;
                case 11: group = 33; variant = 1; break;
                case 16: group = 33; variant = 2; break;
                case 17: group = 33; variant = 2; break;
                case 18: group = 33; variant = 2; break;
                case 19: group = 33; variant = 2; break;
                case 25: group = 33; variant = 5; break;
                case 26: group = 33; variant = 0; break;
                case 28: group = 33; variant = 3; break;
                case 29: group = 33; variant = 3; break;
                case 30: group = 33; variant = 3; break;
                case 39: group = 33; variant = 4; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 6 covers every motion from 0 to 40 with no gaps. Nearly all of them give (63,
            // 0). The exceptions are 8..11 giving variant 1, 25 giving 3, 30 giving 2 and 40
            // giving (25, 0).
            case 6:
              switch (unit.motion) {
                case 0: group = 63; variant = 0; break;
                case 1: group = 63; variant = 0; break;
                case 2: group = 63; variant = 0; break;
                case 3: group = 63; variant = 0; break;
                case 4: group = 63; variant = 0; break;
                case 5: group = 63; variant = 0; break;
                case 6: group = 63; variant = 0; break;
                case 7: group = 63; variant = 0; break;
                case 8: group = 63; variant = 1; break;
                case 9: group = 63; variant = 1; break;
                case 10: group = 63; variant = 1; break;
                case 11: group = 63; variant = 1; break;
                case 12: group = 63; variant = 0; break;
                case 13: group = 63; variant = 0; break;
                case 14: group = 63; variant = 0; break;
                case 15: group = 63; variant = 0; break;
                case 16: group = 63; variant = 0; break;
                case 17: group = 63; variant = 0; break;
                case 18: group = 63; variant = 0; break;
                case 19: group = 63; variant = 0; break;
                case 20: group = 63; variant = 0; break;
                case 21: group = 63; variant = 0; break;
                case 22: group = 63; variant = 0; break;
                case 23: group = 63; variant = 0; break;
                case 24: group = 63; variant = 0; break;
                case 25: group = 63; variant = 3; break;
                case 26: group = 63; variant = 0; break;
                case 27: group = 63; variant = 0; break;
                case 28: group = 63; variant = 0; break;
                case 29: group = 63; variant = 0; break;
                case 30: group = 63; variant = 2; break;
                case 31: group = 63; variant = 0; break;
                case 32: group = 63; variant = 0; break;
                case 33: group = 63; variant = 0; break;
                case 34: group = 63; variant = 0; break;
                case 35: group = 63; variant = 0; break;
                case 36: group = 63; variant = 0; break;
                case 37: group = 63; variant = 0; break;
                case 38: group = 63; variant = 0; break;
                case 39: group = 63; variant = 0; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 7 produces exactly type 0's variants in group 36, including 5 at motion 25 and
            // 4 at motion 39.
            case 7:
              switch (unit.motion) {
                case 0: group = 36; variant = 0; break;
                case 1: group = 36; variant = 0; break;
                case 2: group = 36; variant = 0; break;
                case 3: group = 36; variant = 0; break;
                case 4: group = 36; variant = 3; break;
                case 5: group = 36; variant = 3; break;
                case 6: group = 36; variant = 3; break;
                case 7: group = 36; variant = 3; break;
                case 8: group = 36; variant = 1; break;
                case 9: group = 36; variant = 1; break;
                case 10: group = 36; variant = 1; break;
                case 11: group = 36; variant = 1; break;
                case 12: group = 36; variant = 3; break;
                case 13: group = 36; variant = 3; break;
                case 14: group = 36; variant = 3; break;
                case 15: group = 36; variant = 3; break;
                case 16: group = 36; variant = 2; break;
                case 17: group = 36; variant = 2; break;
                case 18: group = 36; variant = 2; break;
                case 19: group = 36; variant = 2; break;
                case 20: group = 36; variant = 3; break;
                case 21: group = 36; variant = 3; break;
                case 22: group = 36; variant = 3; break;
                case 23: group = 36; variant = 3; break;
                case 25: group = 36; variant = 5; break;
                case 26: group = 36; variant = 0; break;
                case 27: group = 36; variant = 3; break;
                case 28: group = 36; variant = 3; break;
                case 29: group = 36; variant = 3; break;
                case 30: group = 36; variant = 3; break;
                case 35: group = 36; variant = 3; break;
                case 36: group = 36; variant = 3; break;
                case 37: group = 36; variant = 3; break;
                case 38: group = 36; variant = 3; break;
                case 39: group = 36; variant = 4; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Types 8, 9, 11 and 12 use a second layout. Motions 4..7 and every motion from 12 to
            // 23 share variant 2, so the 16..19 block is no longer distinct from the others.
            // Motions 27..30 and 35..38 also give 2. Type 8 then gives variant 3 at motion 25 and
            // 4 at motion 39.
            case 8:
              switch (unit.motion) {
                case 0: group = 69; variant = 0; break;
                case 1: group = 69; variant = 0; break;
                case 2: group = 69; variant = 0; break;
                case 3: group = 69; variant = 0; break;
                case 4: group = 69; variant = 2; break;
                case 5: group = 69; variant = 2; break;
                case 6: group = 69; variant = 2; break;
                case 7: group = 69; variant = 2; break;
                case 8: group = 69; variant = 1; break;
                case 9: group = 69; variant = 1; break;
                case 10: group = 69; variant = 1; break;
                case 11: group = 69; variant = 1; break;
                case 12: group = 69; variant = 2; break;
                case 13: group = 69; variant = 2; break;
                case 14: group = 69; variant = 2; break;
                case 15: group = 69; variant = 2; break;
                case 16: group = 69; variant = 2; break;
                case 17: group = 69; variant = 2; break;
                case 18: group = 69; variant = 2; break;
                case 19: group = 69; variant = 2; break;
                case 20: group = 69; variant = 2; break;
                case 21: group = 69; variant = 2; break;
                case 22: group = 69; variant = 2; break;
                case 23: group = 69; variant = 2; break;
                case 25: group = 69; variant = 3; break;
                case 26: group = 69; variant = 0; break;
                case 27: group = 69; variant = 2; break;
                case 28: group = 69; variant = 2; break;
                case 29: group = 69; variant = 2; break;
                case 30: group = 69; variant = 2; break;
                case 35: group = 69; variant = 2; break;
                case 36: group = 69; variant = 2; break;
                case 37: group = 69; variant = 2; break;
                case 38: group = 69; variant = 2; break;
                case 39: group = 69; variant = 4; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 9 follows type 8's layout in group 48 but swaps the two special values. Motion
            // 25 gives variant 4 and motion 39 gives 3.
            case 9:
              switch (unit.motion) {
                case 0: group = 48; variant = 0; break;
                case 1: group = 48; variant = 0; break;
                case 2: group = 48; variant = 0; break;
                case 3: group = 48; variant = 0; break;
                case 4: group = 48; variant = 2; break;
                case 5: group = 48; variant = 2; break;
                case 6: group = 48; variant = 2; break;
                case 7: group = 48; variant = 2; break;
                case 8: group = 48; variant = 1; break;
                case 9: group = 48; variant = 1; break;
                case 10: group = 48; variant = 1; break;
                case 11: group = 48; variant = 1; break;
                case 12: group = 48; variant = 2; break;
                case 13: group = 48; variant = 2; break;
                case 14: group = 48; variant = 2; break;
                case 15: group = 48; variant = 2; break;
                case 16: group = 48; variant = 2; break;
                case 17: group = 48; variant = 2; break;
                case 18: group = 48; variant = 2; break;
                case 19: group = 48; variant = 2; break;
                case 20: group = 48; variant = 2; break;
                case 21: group = 48; variant = 2; break;
                case 22: group = 48; variant = 2; break;
                case 23: group = 48; variant = 2; break;
                case 25: group = 48; variant = 4; break;
                case 26: group = 48; variant = 0; break;
                case 27: group = 48; variant = 2; break;
                case 28: group = 48; variant = 2; break;
                case 29: group = 48; variant = 2; break;
                case 30: group = 48; variant = 2; break;
                case 35: group = 48; variant = 2; break;
                case 36: group = 48; variant = 2; break;
                case 37: group = 48; variant = 2; break;
                case 38: group = 48; variant = 2; break;
                case 39: group = 48; variant = 3; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 10 follows type 0's block layout in group 26, with variant 4 at motion 25 and 6
            // at motion 39. Unlike every other listed type, motion 40 stays in its own group and
            // gives (26, 3).
            case 10:
              switch (unit.motion) {
                case 0: group = 26; variant = 0; break;
                case 1: group = 26; variant = 0; break;
                case 2: group = 26; variant = 0; break;
                case 3: group = 26; variant = 0; break;
                case 4: group = 26; variant = 3; break;
                case 5: group = 26; variant = 3; break;
                case 6: group = 26; variant = 3; break;
                case 7: group = 26; variant = 3; break;
                case 8: group = 26; variant = 1; break;
                case 9: group = 26; variant = 1; break;
                case 10: group = 26; variant = 1; break;
                case 11: group = 26; variant = 1; break;
                case 12: group = 26; variant = 3; break;
                case 13: group = 26; variant = 3; break;
                case 14: group = 26; variant = 3; break;
                case 15: group = 26; variant = 3; break;
                case 16: group = 26; variant = 2; break;
                case 17: group = 26; variant = 2; break;
                case 18: group = 26; variant = 2; break;
                case 19: group = 26; variant = 2; break;
                case 20: group = 26; variant = 3; break;
                case 21: group = 26; variant = 3; break;
                case 22: group = 26; variant = 3; break;
                case 23: group = 26; variant = 3; break;
                case 25: group = 26; variant = 4; break;
                case 26: group = 26; variant = 0; break;
                case 27: group = 26; variant = 3; break;
                case 28: group = 26; variant = 3; break;
                case 29: group = 26; variant = 3; break;
                case 30: group = 26; variant = 3; break;
                case 35: group = 26; variant = 3; break;
                case 36: group = 26; variant = 3; break;
                case 37: group = 26; variant = 3; break;
                case 38: group = 26; variant = 3; break;
                case 39: group = 26; variant = 6; break;
                case 40: group = 26; variant = 3; break;
                default: break;
              }
              break;
            // Type 11 uses the second layout in group 42. Motion 25 gives variant 3, and motion 39
            // falls back to 2 like the surrounding motions.
            case 11:
              switch (unit.motion) {
                case 0: group = 42; variant = 0; break;
                case 1: group = 42; variant = 0; break;
                case 2: group = 42; variant = 0; break;
                case 3: group = 42; variant = 0; break;
                case 4: group = 42; variant = 2; break;
                case 5: group = 42; variant = 2; break;
                case 6: group = 42; variant = 2; break;
                case 7: group = 42; variant = 2; break;
                case 8: group = 42; variant = 1; break;
                case 9: group = 42; variant = 1; break;
                case 10: group = 42; variant = 1; break;
                case 11: group = 42; variant = 1; break;
                case 12: group = 42; variant = 2; break;
                case 13: group = 42; variant = 2; break;
                case 14: group = 42; variant = 2; break;
                case 15: group = 42; variant = 2; break;
                case 16: group = 42; variant = 2; break;
                case 17: group = 42; variant = 2; break;
                case 18: group = 42; variant = 2; break;
                case 19: group = 42; variant = 2; break;
                case 20: group = 42; variant = 2; break;
                case 21: group = 42; variant = 2; break;
                case 22: group = 42; variant = 2; break;
                case 23: group = 42; variant = 2; break;
                case 25: group = 42; variant = 3; break;
                case 26: group = 42; variant = 0; break;
                case 27: group = 42; variant = 2; break;
                case 28: group = 42; variant = 2; break;
                case 29: group = 42; variant = 2; break;
                case 30: group = 42; variant = 2; break;
                case 35: group = 42; variant = 2; break;
                case 36: group = 42; variant = 2; break;
                case 37: group = 42; variant = 2; break;
                case 38: group = 42; variant = 2; break;
                case 39: group = 42; variant = 2; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Type 12 produces the same variants as type 11, motion by motion, in group 45.
            case 12:
              switch (unit.motion) {
                case 0: group = 45; variant = 0; break;
                case 1: group = 45; variant = 0; break;
                case 2: group = 45; variant = 0; break;
                case 3: group = 45; variant = 0; break;
                case 4: group = 45; variant = 2; break;
                case 5: group = 45; variant = 2; break;
                case 6: group = 45; variant = 2; break;
                case 7: group = 45; variant = 2; break;
                case 8: group = 45; variant = 1; break;
                case 9: group = 45; variant = 1; break;
                case 10: group = 45; variant = 1; break;
                case 11: group = 45; variant = 1; break;
                case 12: group = 45; variant = 2; break;
                case 13: group = 45; variant = 2; break;
                case 14: group = 45; variant = 2; break;
                case 15: group = 45; variant = 2; break;
                case 16: group = 45; variant = 2; break;
                case 17: group = 45; variant = 2; break;
                case 18: group = 45; variant = 2; break;
                case 19: group = 45; variant = 2; break;
                case 20: group = 45; variant = 2; break;
                case 21: group = 45; variant = 2; break;
                case 22: group = 45; variant = 2; break;
                case 23: group = 45; variant = 2; break;
                case 25: group = 45; variant = 3; break;
                case 26: group = 45; variant = 0; break;
                case 27: group = 45; variant = 2; break;
                case 28: group = 45; variant = 2; break;
                case 29: group = 45; variant = 2; break;
                case 30: group = 45; variant = 2; break;
                case 35: group = 45; variant = 2; break;
                case 36: group = 45; variant = 2; break;
                case 37: group = 45; variant = 2; break;
                case 38: group = 45; variant = 2; break;
                case 39: group = 45; variant = 2; break;
                case 40: group = 25; variant = 0; break;
                default: break;
              }
              break;
            // Types 14, 15, 16 and 18 spread their motions over three consecutive groups rather
            // than one. For example, motion 12 here gives (76, 4) and motion 13 gives (77, 4).
            // Motions 33, 35 and 37 repeat the pairs of motions 3, 4 and 6. Motions 34, 36 and 38
            // are not listed and keep the previous pair.
            case 14:
              switch (unit.motion) {
                case 0: group = 75; variant = 1; break;
                case 1: group = 75; variant = 0; break;
                case 2: group = 77; variant = 0; break;
                case 3: group = 76; variant = 0; break;
                case 4: group = 76; variant = 1; break;
                case 5: group = 77; variant = 1; break;
                case 6: group = 76; variant = 2; break;
                case 7: group = 77; variant = 2; break;
                case 8: group = 75; variant = 3; break;
                case 9: group = 75; variant = 2; break;
                case 10: group = 77; variant = 3; break;
                case 11: group = 76; variant = 3; break;
                case 12: group = 76; variant = 4; break;
                case 13: group = 77; variant = 4; break;
                case 14: group = 76; variant = 5; break;
                case 15: group = 77; variant = 5; break;
                case 16: group = 75; variant = 5; break;
                case 17: group = 75; variant = 4; break;
                case 18: group = 77; variant = 6; break;
                case 19: group = 76; variant = 6; break;
                case 20: group = 76; variant = 7; break;
                case 21: group = 77; variant = 7; break;
                case 22: group = 76; variant = 8; break;
                case 23: group = 77; variant = 8; break;
                case 24: group = 75; variant = 0; break;
                case 25: group = 75; variant = 0; break;
                case 26: group = 75; variant = 0; break;
                case 27: group = 75; variant = 0; break;
                case 28: group = 75; variant = 7; break;
                case 29: group = 75; variant = 6; break;
                case 30: group = 75; variant = 0; break;
                case 31: group = 75; variant = 0; break;
                case 32: group = 75; variant = 1; break;
                case 33: group = 76; variant = 0; break;
                case 35: group = 76; variant = 1; break;
                case 37: group = 76; variant = 2; break;
                case 39: group = 75; variant = 0; break;
                // Types 14 through 18 all send motion 40 to (87, 2). Enemy type 16, and Enemy type
                // 0 at mode 0, give the same pair.
                case 40: group = 87; variant = 2; break;
                default: break;
              }
              break;
            // Type 15 mirrors type 14's shape with groups 72, 73 and 74. The difference is at
            // motion 30, which leaves the three groups and gives (87, 4), whereas type 14 gives
            // (75, 0).
            case 15:
              switch (unit.motion) {
                case 0: group = 72; variant = 0; break;
                case 1: group = 72; variant = 1; break;
                case 2: group = 73; variant = 0; break;
                case 3: group = 74; variant = 0; break;
                case 4: group = 74; variant = 1; break;
                case 5: group = 73; variant = 1; break;
                case 6: group = 73; variant = 2; break;
                case 7: group = 74; variant = 2; break;
                case 8: group = 72; variant = 3; break;
                case 9: group = 72; variant = 2; break;
                case 10: group = 73; variant = 3; break;
                case 11: group = 74; variant = 3; break;
                case 12: group = 74; variant = 4; break;
                case 13: group = 73; variant = 4; break;
                case 14: group = 73; variant = 5; break;
                case 15: group = 74; variant = 5; break;
                case 16: group = 72; variant = 5; break;
                case 17: group = 72; variant = 4; break;
                case 18: group = 73; variant = 6; break;
                case 19: group = 74; variant = 6; break;
                case 20: group = 74; variant = 7; break;
                case 21: group = 73; variant = 7; break;
                case 22: group = 73; variant = 8; break;
                case 23: group = 74; variant = 8; break;
                case 24: group = 72; variant = 0; break;
                case 25: group = 72; variant = 0; break;
                case 26: group = 72; variant = 0; break;
                case 27: group = 72; variant = 0; break;
                case 28: group = 72; variant = 7; break;
                case 29: group = 72; variant = 6; break;
                // Motion 30 gives (87, 4) for types 15, 16, 17 and 18.
                case 30: group = 87; variant = 4; break;
                case 31: group = 72; variant = 0; break;
                case 32: group = 72; variant = 1; break;
                case 33: group = 73; variant = 0; break;
                case 35: group = 73; variant = 1; break;
                case 37: group = 73; variant = 2; break;
                case 39: group = 72; variant = 0; break;
                case 40: group = 87; variant = 2; break;
                default: break;
              }
              break;
            // Type 16 uses groups 78, 79 and 80. Its motions 12..15 alternate differently from
            // type 15: motion 12 gives (79, 5) and motion 14 gives (79, 4).
            case 16:
              switch (unit.motion) {
                case 0: group = 78; variant = 0; break;
                case 1: group = 78; variant = 1; break;
                case 2: group = 79; variant = 0; break;
                case 3: group = 80; variant = 0; break;
                case 4: group = 79; variant = 1; break;
                case 5: group = 80; variant = 1; break;
                case 6: group = 79; variant = 2; break;
                case 7: group = 80; variant = 2; break;
                case 8: group = 78; variant = 2; break;
                case 9: group = 78; variant = 3; break;
                case 10: group = 79; variant = 3; break;
                case 11: group = 80; variant = 3; break;
                case 12: group = 79; variant = 5; break;
                case 13: group = 80; variant = 5; break;
                case 14: group = 79; variant = 4; break;
                case 15: group = 80; variant = 4; break;
                case 16: group = 78; variant = 4; break;
                case 17: group = 78; variant = 5; break;
                case 18: group = 79; variant = 6; break;
                case 19: group = 80; variant = 6; break;
                case 20: group = 79; variant = 7; break;
                case 21: group = 80; variant = 7; break;
                case 22: group = 79; variant = 8; break;
                case 23: group = 80; variant = 8; break;
                case 24: group = 78; variant = 0; break;
                case 25: group = 78; variant = 0; break;
                case 26: group = 78; variant = 0; break;
                case 27: group = 78; variant = 0; break;
                case 28: group = 78; variant = 7; break;
                case 29: group = 78; variant = 6; break;
                case 30: group = 87; variant = 4; break;
                case 31: group = 78; variant = 0; break;
                case 32: group = 78; variant = 1; break;
                case 33: group = 79; variant = 0; break;
                case 35: group = 79; variant = 1; break;
                case 37: group = 79; variant = 2; break;
                case 39: group = 78; variant = 0; break;
                case 40: group = 87; variant = 2; break;
                default: break;
              }
              break;
            // Type 17 lists only motions 30 and 40, and both give group 87 pairs. Every other
            // motion keeps the previous pair.
            case 17:
              switch (unit.motion) {
                case 30: group = 87; variant = 4; break;
                case 40: group = 87; variant = 2; break;
                default: break;
              }
              break;
            // Type 18 uses groups 84, 85 and 86. Motions 16 through 27 all collapse to (84, 0), so
            // group 84 only gets variants 0..5, with 28 giving 5 and 29 giving 4.
            case 18:
              switch (unit.motion) {
                case 0: group = 84; variant = 0; break;
                case 1: group = 84; variant = 1; break;
                case 2: group = 85; variant = 0; break;
                case 3: group = 86; variant = 0; break;
                case 4: group = 85; variant = 1; break;
                case 5: group = 86; variant = 1; break;
                case 6: group = 85; variant = 2; break;
                case 7: group = 86; variant = 2; break;
                case 8: group = 84; variant = 2; break;
                case 9: group = 84; variant = 3; break;
                case 10: group = 85; variant = 3; break;
                case 11: group = 86; variant = 3; break;
                case 12: group = 85; variant = 4; break;
                case 13: group = 86; variant = 4; break;
                case 14: group = 85; variant = 5; break;
                case 15: group = 86; variant = 5; break;
                case 16: group = 84; variant = 0; break;
                case 17: group = 84; variant = 0; break;
                case 18: group = 84; variant = 0; break;
                case 19: group = 84; variant = 0; break;
                case 20: group = 84; variant = 0; break;
                case 21: group = 84; variant = 0; break;
                case 22: group = 84; variant = 0; break;
                case 23: group = 84; variant = 0; break;
                case 24: group = 84; variant = 0; break;
                case 25: group = 84; variant = 0; break;
                case 26: group = 84; variant = 0; break;
                case 27: group = 84; variant = 0; break;
                case 28: group = 84; variant = 5; break;
                case 29: group = 84; variant = 4; break;
                case 30: group = 87; variant = 4; break;
                case 31: group = 84; variant = 0; break;
                case 32: group = 84; variant = 1; break;
                case 33: group = 85; variant = 0; break;
                case 35: group = 85; variant = 1; break;
                case 37: group = 85; variant = 2; break;
                case 39: group = 84; variant = 0; break;
                case 40: group = 87; variant = 2; break;
                default: break;
              }
              break;
            default: break;
          }
          break;
        }
      case 3:
        {
          Enemy enemy;
          // Enemy uses type as the outer key and mode as the inner key. Most listed types cover
          // modes 0..10. Type 2 stops at mode 6, and types 7 and 9 ignore mode entirely. Types 1,
          // 4, 6, 8, 15 and anything above 18 keep the previous pair.
          switch ((enemy = (Enemy)target).type) {
            // Type 0 is the only Enemy type whose result depends much on mode. Mode 0 gives (87,
            // 2), mode 1 gives (87, 7), and modes 2..10 give (30, 1).
            case 0:
              switch (enemy.mode) {
                case 0: group = 87; variant = 2; break;
                case 1: group = 87; variant = 7; break;
                case 2: group = 30; variant = 1; break;
                case 3: group = 30; variant = 1; break;
                case 4: group = 30; variant = 1; break;
                case 5: group = 30; variant = 1; break;
                case 6: group = 30; variant = 1; break;
                case 7: group = 30; variant = 1; break;
                case 8: group = 30; variant = 1; break;
                case 9: group = 30; variant = 1; break;
                case 10: group = 30; variant = 1; break;
                default: break;
              }
              break;
            // Type 2 covers only modes 0..6. Modes 0..2 give (24, 13) and 3..6 give (24, 11),
            // while modes 7..10 keep the previous pair.
            case 2:
              switch (enemy.mode) {
                case 0: group = 24; variant = 13; break;
                case 1: group = 24; variant = 13; break;
                case 2: group = 24; variant = 13; break;
                case 3: group = 24; variant = 11; break;
                case 4: group = 24; variant = 11; break;
                case 5: group = 24; variant = 11; break;
                case 6: group = 24; variant = 11; break;
                default: break;
              }
              break;
            // Type 3 gives (24, 19) for any mode 0..10.
            case 3:
              switch (enemy.mode) {
                case 0: group = 24; variant = 19; break;
                case 1: group = 24; variant = 19; break;
                case 2: group = 24; variant = 19; break;
                case 3: group = 24; variant = 19; break;
                case 4: group = 24; variant = 19; break;
                case 5: group = 24; variant = 19; break;
                case 6: group = 24; variant = 19; break;
                case 7: group = 24; variant = 19; break;
                case 8: group = 24; variant = 19; break;
                case 9: group = 24; variant = 19; break;
                case 10: group = 24; variant = 19; break;
                default: break;
              }
              break;
            // The pair here, (54, 5), is a variant the BattleUnit type 1 table never produces,
            // since that table yields only 0..4 in group 54. The same holds for types 10, 11, 12,
            // 14 and 18 below against BattleUnit types 7, 4, 0, 10 and 3.
            case 5:
              switch (enemy.mode) {
                case 0: group = 54; variant = 5; break;
                case 1: group = 54; variant = 5; break;
                case 2: group = 54; variant = 5; break;
                case 3: group = 54; variant = 5; break;
                case 4: group = 54; variant = 5; break;
                case 5: group = 54; variant = 5; break;
                case 6: group = 54; variant = 5; break;
                case 7: group = 54; variant = 5; break;
                case 8: group = 54; variant = 5; break;
                case 9: group = 54; variant = 5; break;
                case 10: group = 54; variant = 5; break;
                default: break;
              }
              break;
            // Types 7 and 9 give (24, 3) without reading mode. That is the same pair Decoration
            // sub 12 gives.
            case 7:
              group = 24; variant = 3;
              break;
            case 9:
              group = 24; variant = 3;
              break;
            // Type 10 gives (36, 6) for any mode 0..10. Mode 11 or a negative mode keeps the
            // previous pair.
            case 10:
              switch (enemy.mode) {
                case 0: group = 36; variant = 6; break;
                case 1: group = 36; variant = 6; break;
                case 2: group = 36; variant = 6; break;
                case 3: group = 36; variant = 6; break;
                case 4: group = 36; variant = 6; break;
                case 5: group = 36; variant = 6; break;
                case 6: group = 36; variant = 6; break;
                case 7: group = 36; variant = 6; break;
                case 8: group = 36; variant = 6; break;
                case 9: group = 36; variant = 6; break;
                case 10: group = 36; variant = 6; break;
                default: break;
              }
              break;
            case 11:
              switch (enemy.mode) {
                case 0: group = 33; variant = 6; break;
                case 1: group = 33; variant = 6; break;
                case 2: group = 33; variant = 6; break;
                case 3: group = 33; variant = 6; break;
                case 4: group = 33; variant = 6; break;
                case 5: group = 33; variant = 6; break;
                case 6: group = 33; variant = 6; break;
                case 7: group = 33; variant = 6; break;
                case 8: group = 33; variant = 6; break;
                case 9: group = 33; variant = 6; break;
                case 10: group = 33; variant = 6; break;
                default: break;
              }
              break;
            case 12:
              switch (enemy.mode) {
                case 0: group = 57; variant = 6; break;
                case 1: group = 57; variant = 6; break;
                case 2: group = 57; variant = 6; break;
                case 3: group = 57; variant = 6; break;
                case 4: group = 57; variant = 6; break;
                case 5: group = 57; variant = 6; break;
                case 6: group = 57; variant = 6; break;
                case 7: group = 57; variant = 6; break;
                case 8: group = 57; variant = 6; break;
                case 9: group = 57; variant = 6; break;
                case 10: group = 57; variant = 6; break;
                default: break;
              }
              break;
            // Type 13's (19, 11) is the one group 19 variant from 0 to 21 that the MenuItem table
            // does not produce.
            case 13:
              switch (enemy.mode) {
                case 0: group = 19; variant = 11; break;
                case 1: group = 19; variant = 11; break;
                case 2: group = 19; variant = 11; break;
                case 3: group = 19; variant = 11; break;
                case 4: group = 19; variant = 11; break;
                case 5: group = 19; variant = 11; break;
                case 6: group = 19; variant = 11; break;
                case 7: group = 19; variant = 11; break;
                case 8: group = 19; variant = 11; break;
                case 9: group = 19; variant = 11; break;
                case 10: group = 19; variant = 11; break;
                default: break;
              }
              break;
            case 14:
              switch (enemy.mode) {
                case 0: group = 26; variant = 5; break;
                case 1: group = 26; variant = 5; break;
                case 2: group = 26; variant = 5; break;
                case 3: group = 26; variant = 5; break;
                case 4: group = 26; variant = 5; break;
                case 5: group = 26; variant = 5; break;
                case 6: group = 26; variant = 5; break;
                case 7: group = 26; variant = 5; break;
                case 8: group = 26; variant = 5; break;
                case 9: group = 26; variant = 5; break;
                case 10: group = 26; variant = 5; break;
                default: break;
              }
              break;
            // Type 16 gives (87, 2) for modes 0..10. This is the same pair as BattleUnit motion 40
            // for types 14 to 18.
            case 16:
              switch (enemy.mode) {
                case 0: group = 87; variant = 2; break;
                case 1: group = 87; variant = 2; break;
                case 2: group = 87; variant = 2; break;
                case 3: group = 87; variant = 2; break;
                case 4: group = 87; variant = 2; break;
                case 5: group = 87; variant = 2; break;
                case 6: group = 87; variant = 2; break;
                case 7: group = 87; variant = 2; break;
                case 8: group = 87; variant = 2; break;
                case 9: group = 87; variant = 2; break;
                case 10: group = 87; variant = 2; break;
                default: break;
              }
              break;
            // Type 17 gives (30, 0) for modes 0..10. Type 0 gives (30, 1) for modes 2..10, so the
            // two types differ only in variant.
            case 17:
              switch (enemy.mode) {
                case 0: group = 30; variant = 0; break;
                case 1: group = 30; variant = 0; break;
                case 2: group = 30; variant = 0; break;
                case 3: group = 30; variant = 0; break;
                case 4: group = 30; variant = 0; break;
                case 5: group = 30; variant = 0; break;
                case 6: group = 30; variant = 0; break;
                case 7: group = 30; variant = 0; break;
                case 8: group = 30; variant = 0; break;
                case 9: group = 30; variant = 0; break;
                case 10: group = 30; variant = 0; break;
                default: break;
              }
              break;
            case 18:
              switch (enemy.mode) {
                case 0: group = 51; variant = 5; break;
                case 1: group = 51; variant = 5; break;
                case 2: group = 51; variant = 5; break;
                case 3: group = 51; variant = 5; break;
                case 4: group = 51; variant = 5; break;
                case 5: group = 51; variant = 5; break;
                case 6: group = 51; variant = 5; break;
                case 7: group = 51; variant = 5; break;
                case 8: group = 51; variant = 5; break;
                case 9: group = 51; variant = 5; break;
                case 10: group = 51; variant = 5; break;
                default: break;
              }
              break;
            // An unlisted Enemy type keeps the previous pair.
            default: break;
          }
          break;
        }
      case 4:
        {
          MenuItem menuItem;
          // MenuItem is a single flat switch on itemId with no inner key. Ids 2..16, 54..69,
          // 107..127, 130..136, anything above 139 and negatives keep the previous pair. Ids 19
          // and 21 both give (2, 2).
          switch ((menuItem = (MenuItem)target).itemId) {
            // Ids 0 and 1 give variants in reverse order: 0 gives (1, 1) and 1 gives (1, 0).
            case 0: group = 1; variant = 1; break;
            case 1: group = 1; variant = 0; break;
            case 17: group = 2; variant = 0; break;
            case 18: group = 2; variant = 1; break;
            case 19: group = 2; variant = 2; break;
            case 20: group = 2; variant = 3; break;
            case 21: group = 2; variant = 2; break;
            case 22: group = 2; variant = 10; break;
            case 23: group = 2; variant = 5; break;
            case 24: group = 2; variant = 11; break;
            // Ids 25 and 26 break out of the surrounding group 2 run into group 19 at variants 21
            // and 20. Id 27 then returns to group 2.
            case 25: group = 19; variant = 21; break;
            case 26: group = 19; variant = 20; break;
            case 27: group = 2; variant = 4; break;
            case 28: group = 18; variant = 1; break;
            case 29: group = 18; variant = 0; break;
            case 30: group = 19; variant = 0; break;
            case 31: group = 19; variant = 1; break;
            case 32: group = 19; variant = 2; break;
            case 33: group = 19; variant = 7; break;
            case 34: group = 19; variant = 3; break;
            case 35: group = 19; variant = 4; break;
            case 36: group = 19; variant = 5; break;
            case 37: group = 23; variant = 0; break;
            case 38: group = 23; variant = 1; break;
            case 39: group = 23; variant = 2; break;
            case 40: group = 23; variant = 3; break;
            case 41: group = 23; variant = 5; break;
            // Group 20 is filled from four id runs: 42..49 give variant id-42 (0..7), 50..53 give
            // id-34 (16..19), 87..94 give id-79 (8..15), and 95 and 96 give 20 and 21. Together
            // they produce each variant 0..21 once. For example, id 90 gives (20, 11).
            case 42: group = 20; variant = 0; break;
            case 43: group = 20; variant = 1; break;
            case 44: group = 20; variant = 2; break;
            case 45: group = 20; variant = 3; break;
            case 46: group = 20; variant = 4; break;
            case 47: group = 20; variant = 5; break;
            case 48: group = 20; variant = 6; break;
            case 49: group = 20; variant = 7; break;
            case 50: group = 20; variant = 16; break;
            case 51: group = 20; variant = 17; break;
            case 52: group = 20; variant = 18; break;
            case 53: group = 20; variant = 19; break;
            // Ids 70..82 give group 21 variant id-70. For example, id 75 gives (21, 5) and id 82
            // gives (21, 12).
            case 70: group = 21; variant = 0; break;
            case 71: group = 21; variant = 1; break;
            case 72: group = 21; variant = 2; break;
            case 73: group = 21; variant = 3; break;
            case 74: group = 21; variant = 4; break;
            case 75: group = 21; variant = 5; break;
            case 76: group = 21; variant = 6; break;
            case 77: group = 21; variant = 7; break;
            case 78: group = 21; variant = 8; break;
            case 79: group = 21; variant = 9; break;
            case 80: group = 21; variant = 10; break;
            case 81: group = 21; variant = 11; break;
            case 82: group = 21; variant = 12; break;
            // Ids 83..86 continue group 2 at variants 6..9, variant id-77. Together with the
            // earlier ids, this covers group 2 variants 0..11.
            case 83: group = 2; variant = 6; break;
            case 84: group = 2; variant = 7; break;
            case 85: group = 2; variant = 8; break;
            case 86: group = 2; variant = 9; break;
            case 87: group = 20; variant = 8; break;
            case 88: group = 20; variant = 9; break;
            case 89: group = 20; variant = 10; break;
            case 90: group = 20; variant = 11; break;
            case 91: group = 20; variant = 12; break;
            case 92: group = 20; variant = 13; break;
            case 93: group = 20; variant = 14; break;
            case 94: group = 20; variant = 15; break;
            case 95: group = 20; variant = 20; break;
            case 96: group = 20; variant = 21; break;
            case 97: group = 23; variant = 4; break;
            case 98: group = 19; variant = 8; break;
            case 99: group = 19; variant = 9; break;
            case 100: group = 19; variant = 10; break;
            case 101: group = 19; variant = 6; break;
            case 102: group = 19; variant = 19; break;
            case 103: group = 19; variant = 17; break;
            case 104: group = 19; variant = 18; break;
            case 105: group = 19; variant = 12; break;
            case 106: group = 19; variant = 13; break;
            // Ids 128 and 129 each get a group of their own at variant 0. No other handler kind in
            // this table produces group 88 or 89.
            case 128: group = 88; variant = 0; break;
            case 129: group = 89; variant = 0; break;
            // Ids 137..139 give group 19 variant id-123, that is 14, 15 and 16.
            case 137: group = 19; variant = 14; break;
            case 138: group = 19; variant = 15; break;
            case 139: group = 19; variant = 16; break;
            default: break;
          }
          break;
        }
      case 5:
        {
          City city;
          // City uses cityId, then motion, then faceTo, and every result is in group 23. The
          // MenuItem table produces group 23 variants 0..5, and this table produces 6..19. cityId
          // 0 reads only motions 0 and 1, and cityIds 1..4 read only motions 2 and 3. faceTo must
          // be 0 or 1, or the pair stays unchanged.
          switch ((city = (City)target).cityId) {
            // For cityId 0, faceTo does not change the result, but it still has to be 0 or 1.
            // Motion 0 gives variant 6 and motion 1 gives variant 7.
            case 0:
              switch (city.motion) {
                case 0:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 6; break;
                    case 1: group = 23; variant = 6; break;
                    default: break;
                  }
                  break;
                case 1:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 7; break;
                    case 1: group = 23; variant = 7; break;
                    default: break;
                  }
                  break;
                default: break;
              }
              break;
            // cityIds 1..4 share a formula. With cityId n, motion 2 and faceTo 1 gives variant
            // 3n+5, motion 2 and faceTo 0 gives 3n+6, and motion 3 with either faceTo gives 3n+7.
            // For example, cityId 3 gives 14, 15 and 16 as listed below.
            case 1:
              switch (city.motion) {
                case 2:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 9; break;
                    case 1: group = 23; variant = 8; break;
                    default: break;
                  }
                  break;
                case 3:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 10; break;
                    case 1: group = 23; variant = 10; break;
                    default: break;
                  }
                  break;
                default: break;
              }
              break;
            // cityId 2 by the same formula: 11 for faceTo 1, 12 for faceTo 0, and 13 for motion 3.
            case 2:
              switch (city.motion) {
                case 2:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 12; break;
                    case 1: group = 23; variant = 11; break;
                    default: break;
                  }
                  break;
                case 3:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 13; break;
                    case 1: group = 23; variant = 13; break;
                    default: break;
                  }
                  break;
                default: break;
              }
              break;
            case 3:
              switch (city.motion) {
                case 2:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 15; break;
                    case 1: group = 23; variant = 14; break;
                    default: break;
                  }
                  break;
                case 3:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 16; break;
                    case 1: group = 23; variant = 16; break;
                    default: break;
                  }
                  break;
                default: break;
              }
              break;
            // cityId 4 ends the run at variant 19. A cityId above 4 or a negative one falls to the
            // default and keeps the previous pair.
            case 4:
              switch (city.motion) {
                case 2:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 18; break;
                    case 1: group = 23; variant = 17; break;
                    default: break;
                  }
                  break;
                case 3:
                  switch (city.faceTo) {
                    case 0: group = 23; variant = 19; break;
                    case 1: group = 23; variant = 19; break;
                    default: break;
                  }
                  break;
                default: break;
              }
              break;
            default: break;
          }
          break;
        }
      // Covers index 6 (Indicator) and -1 from an unmatched class. Neither changes group or
      // variant.
      default:
        break;
    }
  }
}
