/*
 * Supplies a fixed list of ten meal-time types with ids 1 to 10 and Hungarian labels, built in
 * memory without any network call.
 */
package hu.e77.droid.enaplo.endpoint.eNaploApis.Get;

import hu.e77.droid.enaplo.endpoint.eNaploJsonTypes.UserProfile;
import hu.e77.droid.enaplo.endpoint.jsontypes.MealTimeType;

import net.openid.appauth.AuthState;

public class GetMealTimeType
{
    AuthState authStateToken;
    UserProfile userProfile;
    /**
     * Sized for exactly the ten entries getData writes. The same array is refilled and returned on
     * every call, so all callers share one instance.
     */
    MealTimeType[] mealTimeTypes = new MealTimeType[10];

    public GetMealTimeType(AuthState token, UserProfile userProfile)
    {
        this.authStateToken = token;
        this.userProfile = userProfile;
    }

    /**
     * Each id is the index plus one, e.g. index 3 holds id 4. Any exception during filling returns
     * null instead of a partial array.
     */
    public MealTimeType[] getData() {
        try {
            mealTimeTypes[0] = new MealTimeType();
            mealTimeTypes[0].Id = 1;
            mealTimeTypes[0].Type = "Reggeli";
            mealTimeTypes[1] = new MealTimeType();
            mealTimeTypes[1].Id = 2;
            mealTimeTypes[1].Type = "Tízórai 1";
            mealTimeTypes[2] = new MealTimeType();
            mealTimeTypes[2].Id = 3;
            mealTimeTypes[2].Type = "Tízórai 2";
            mealTimeTypes[3] = new MealTimeType();
            mealTimeTypes[3].Id = 4;
            mealTimeTypes[3].Type = "Ebéd";
            mealTimeTypes[4] = new MealTimeType();
            mealTimeTypes[4].Id = 5;
            mealTimeTypes[4].Type = "Uzsonna 1";
            mealTimeTypes[5] = new MealTimeType();
            mealTimeTypes[5].Id = 6;
            mealTimeTypes[5].Type = "Uzsonna 2";
            mealTimeTypes[6] = new MealTimeType();
            mealTimeTypes[6].Id = 7;
            mealTimeTypes[6].Type = "Vacsora";
            mealTimeTypes[7] = new MealTimeType();
            mealTimeTypes[7].Id = 8;
            mealTimeTypes[7].Type = "Utóvacsora";
            mealTimeTypes[8] = new MealTimeType();
            mealTimeTypes[8].Id = 9;
            mealTimeTypes[8].Type = "Lefekvés";
            mealTimeTypes[9] = new MealTimeType();
            mealTimeTypes[9].Id = 10;
            mealTimeTypes[9].Type = "Éjfél";

            return mealTimeTypes;
        } catch (Exception e) {
            return null;
        }
    }
}
