package com.opentok.media.jspeex;

public class VQ {

    /** Performs VQ search using a least-squares criterion */
    public static final int index(float in, float codebook[], int entries)
    {
        int i, best_index = 0;
        float min_dist = 0;
        int ptr = 0;

        for (i = 0; i < entries; i++)
        {
            float dist = in - codebook[ptr++];
            dist = dist * dist;
            // On ties the earlier index wins. With zero entries the result is 0.
            if (i == 0 || dist < min_dist)
            {
                min_dist = dist;
                best_index = i;
            }
        }

        return best_index;
    }

    /** Performs VQ search using a least-squares criterion */
    public static final int index(float in[], float codebook[], int len, int entries)
    {
        int i, j, best_index = 0;
        float min_dist = 0;
        int ptr = 0;

        for (i = 0; i < entries; i++)
        {
            float dist = 0;
            for (j = 0; j < len; j++)
            {
                float tmp = in[j] - codebook[ptr++];
                dist += tmp * tmp;
            }
            if (i == 0 || dist < min_dist)
            {
                min_dist = dist;
                best_index = i;
            }
        }

        return best_index;
    }

    /**
     * Returns the N-best matches (based on the least-squares criterion) for a vector in a codebook (one at a time)
     * @param in vector
     * @param offset offset for the input vector
     * @param codebook the codebook
     * @param len length of the vector
     * @param entries number of entries in the codebook
     * @param E energy for each entry
     * @param N number of best matches to return
     * @param nbest nbest[] (output) index of the best matches in the codebook
     * @param best_dist (output) corresponding distances
     */
    public static final void nbest(float in[], int offset, float codebook[], int len, int entries, float E[], int N, int[] nbest, float[] best_dist)
    {
        float tmp;
        int i, j, k, used;
        int ptr = 0;
        used = 0;
        for (i = 0; i < entries; i++)
        {
            // The constant |in|^2 is dropped and the rest halved, so this ranks like the squared
            // distance: |in - c|^2 = |in|^2 + 2*dist. For in=(1,0), c=(2,0), E=4: dist = 2 - 2 =
            // 0, and 1 + 0 = 1.
            float dist = 0.5f * E[i];
            for (j = 0; j < len; j++)
            {
                tmp = in[offset + j];
                dist -= tmp * codebook[ptr++];
            }
            // The first N entries are always taken. If entries < N, the trailing slots of nbest
            // and best_dist are not valid results. N must be at least 1.
            if (i < N || dist < best_dist[N - 1])
            {
                // While fewer than N slots are filled, it shifts past the unused ones. This keeps
                // best_dist[0..used-1] sorted ascending.
                for (k = N - 1; k >= 1 && (k > used || dist < best_dist[k - 1]); k--)
                {
                    best_dist[k] = best_dist[k - 1];
                    nbest[k] = nbest[k - 1];
                }
                best_dist[k] = dist;
                nbest[k] = i;
                used++;
            }
        }
    }

    /**
     * Returns the N-best matches (based on the least-squares criterion) for a vector in a codebook (one at a time). Also takes into account the fact that when sign==1, the energy is flipped. In the case of signed values, energy is counted as E(x+y) = E(x) + E(y) + 2*scalar_prod(x,y)
     * @param in vector
     * @param offset offset for the input vector
     * @param codebook the codebook
     * @param len length of the vector
     * @param entries number of entries in the codebook
     * @param E energy for each entry
     * @param N number of best matches to return
     * @param nbest nbest[] (output) index of the best matches in the codebook
     * @param best_dist (output) corresponding distances
     */
    public static final void nbest_sign(float[] in, int offset, float codebook[], int len, int entries, float[] E, int N, int[] nbest, float[] best_dist)
    {
        int i, j, sign;
        int used = 0;
        float[] dist = new float[1];
        int ptr = 0;
        for (i = 0; i < entries; i++)
        {
            sign = 0;
            dist[0] = 0;
            for (j = 0; j < len; j++)
                dist[0] -= in[offset + j] * codebook[ptr++];

            // A positive value means the codeword points away from the input. It is negated so the
            // negated codeword is scored instead.
            if (dist[0] > 0)
            {
                sign = 1;
                dist[0] = -dist[0];
            }

            dist[0] = (float) (dist[0] + 0.5 * E[i]);

            if (i < N || dist[0] < best_dist[N - 1])
            {
                for (j = N-1; j >= 1 && (j > used || dist[0] < best_dist[j - 1]); j--)
                {
                    best_dist[j] = best_dist[j - 1];
                    nbest[j] = nbest[j - 1];
                }
                best_dist[j] = dist[0];
                nbest[j] = i;
                used++;
                // An index of entries or more marks a negated codeword: index i + entries.
                if (sign != 0)
                    nbest[j] += entries;
            }
        }
    }

}
