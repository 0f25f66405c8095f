package bratenia.ccma.fit.ops;

import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import com.quantego.josqp.CSCMatrix;
import com.quantego.josqp.OSQP;

import java.util.List;

import org.ejml.data.DMatrixSparseCSC;
import org.ejml.sparse.csc.CommonOps_DSCC;
import org.ejml.sparse.csc.CommonOps_MT_DSCC;
import org.ejml.sparse.csc.mult.MatrixVectorMult_DSCC;

/**
 * Runs a nonnegative, bounded least-squares fit with OSQP. An outer loop reweights the points to
 * penalise places where the model overshoots the data.
 */
public class OsqpSolver {

    
    static boolean debugLogging = true;
    
    private OsqpSolver() { 
        throw new UnsupportedOperationException();
    }

    public static SolverResult solveIteratively(DMatrixSparseCSC model, boolean upperTri,  double[] mockData, double[] initialWeight, List<DoubleRange> constraints,
            int iterations, double penaltyFactor, ProgressListener progressCallback, CancelCheck cc) {
        assert (!upperTri);    
        int size = mockData.length;
        double weight [] = new double[size];
        double initialWeight_[] = new double[size];
        double weightedMockData[] = new double[size];
        double reconstructed[] = new double[size];
        double lb []= new double[constraints.size()];
        double ub []= new double[constraints.size()];
        
        for (int i = 0; i < constraints.size(); i++) {
            lb[i] = constraints.get(i).lowerValue();
            ub[i] = constraints.get(i).upperValue();
        }

        SolverResult sr = new SolverResult();
        SolverResult prev = new SolverResult();

        if (initialWeight == null) {
            ArrayMath.fill(weight, 1.0);
        } else {
            System.arraycopy(initialWeight, 0, weight, 0, size);
        }
        System.arraycopy(weight, 0, initialWeight_,0,size); // save the initial weight
        
        int iters;
        // A penalty of 1.0 makes reweighting have no effect, so a single pass is run.
        if (penaltyFactor == 1.0) {
            iters = 1;
        } else {
            iters = iterations;
        }
        
        Log.logIfFalse(debugLogging, "will be doing " + iters + " iterations with OSQP");
        int iter;
        for (iter = 0; iter < iters; iter++) {
            if (cc.isCancelled()) {
                sr.setErrorCode(SolverResult.ErrorCode.CANCEL_BY_USER);
                break;
            }
            // apply weight to mock data
            for (int x = 0; x < size; x++) {
                weightedMockData[x] = mockData[x] * weight[x];
            }
            // apply weight to model
            DMatrixSparseCSC mw = new DMatrixSparseCSC(model.getNumRows(), model.getNumCols(), model.nz_length);
            // Multiplies row i of the model by weight[i], which is the same as multiplying by
            // diag(weight).
            CommonOps_MT_DSCC.mult(CommonOps_DSCC.diag(weight), model, mw);

            if (iter > 0) {
                prev = sr;
            }
            sr = new SolverResult();
            sr = solveQp(mw,weightedMockData,lb,ub);
            sr.setFlag(iter);
            if (sr.getValues() == null) {
                // On solver failure the previous iteration's result is kept. If the very first
                // solve fails, its error result is returned.
                if (iter > 0) {
                    sr = prev;
                }
                break;
            }
            double concs[] = sr.getValues();
            if (iter > 0) {
               
                double nc = ArrayMath.norm(concs);
                double pc = ArrayMath.norm(prev.getValues());
           
                double percentError = Math.abs(nc-pc)/pc; 

                // Stops once the norm of the concentration vector changes by less than 1e-5
                // relative or 1e-6 absolute. The absolute test covers a previous norm of zero,
                // where the relative test would divide by zero.
                if ((percentError < 0.00001) || (Math.abs(nc-pc)< 0.000001)) {
                    break;
                }
            }

            ArrayMath.fill(reconstructed, 0.0);
            MatrixVectorMult_DSCC.mult(model,concs, 0, reconstructed,0);
            
            for ( int i= 0; i < size; i++) {
                // Points where the fit goes above the data get their starting weight times
                // penaltyFactor, and all other points go back to their starting weight.
                double ind = (reconstructed[i] > mockData[i]) ? penaltyFactor : 1.0;
                weight[i] = initialWeight_[i]*ind;
            } 
            
            if (progressCallback != null ) {
                progressCallback.setProgress( (iter + 1.0)/(double) iters);
            }
        }

        // remove negative values
        double concentration [] = sr.getValues();
        // The clamp works in place on the values array inside the result.
        for (int conc = 0; concentration != null && conc < concentration.length; conc++) {
            concentration[conc] = Math.max(0.0, concentration[conc]);
        }
         
        return sr;
    }
    
    
    /**
     * Minimises ½‖Mx − r‖² subject to lb ≤ x ≤ ub, by giving OSQP P = MᵀM, q = −Mᵀr and A = I.
     */
    public static SolverResult solveQp(DMatrixSparseCSC model, double[] response, double[] lb, double[] ub) {
    
        assert (response.length == model.getNumRows());
        assert(lb.length == model.getNumCols());
        assert(ub.length == model.getNumCols());

        Log.logIfFalse(debugLogging, "model has dimensions " + model.getNumRows() + " x " + model.getNumCols());
        Log.logIfFalse(debugLogging, "response vector has dimensions " + response.length);
          
        final int AXIS = 0; // 0 solves for one value per model column
        SolverResult result = new SolverResult(null, SolverResult.ErrorCode.NO_ERROR); // set return object
        
        int n = model.getNumCols();
        if (AXIS != 0) n = model.getNumRows();
        
        DMatrixSparseCSC mT = new DMatrixSparseCSC(model.getNumCols(), model.getNumRows());
        CommonOps_DSCC.transpose(model, mT, null);
        
        DMatrixSparseCSC  matrixP = new DMatrixSparseCSC(n,n);
        CommonOps_MT_DSCC.mult(mT, model, matrixP);
        
        
        double constraintArray[] = new double[n];
        MatrixVectorMult_DSCC.mult(mT, response, 0, constraintArray, 0);
        ArrayMath.scale(constraintArray, -1.0);
   
        DMatrixSparseCSC matrixA = CommonOps_DSCC.identity(n);


        OSQP.Settings osSettings = new OSQP.Settings();
        osSettings.polish=true;
        osSettings.verbose = false;

 
        // OSQP reads only the upper triangle of P. Entries with j ≤ i are copied column by column,
        // so the row indices in each column stay ascending.
        DMatrixSparseCSC matrixPU = new DMatrixSparseCSC(n,n);
        for (int i = 0; i < n; i++) {
            for (int j= 0; j <=i; j++) {
                double v =  matrixP.get(j, i);
                if (v != 0.0) {
                    matrixPU.set(j,i,v);
                }
            }
        }
        
        Log.logIfFalse(debugLogging, "sorted= " + matrixPU.indicesSorted);
        CSCMatrix osqpP = toOsqpMatrix(matrixPU);
        CSCMatrix osqpA = toOsqpMatrix(matrixA);
        
        OSQP.Data osqpData = new OSQP.Data(n, n, osqpP, osqpA, constraintArray, lb, ub, 0.0);
        OSQP osqp = new OSQP(osqpData,osSettings);
        OSQP.Status status = osqp.solve();
        
        // Every status other than SOLVED, including an inaccurate solution or hitting the
        // iteration limit, is treated as a failure and returns no values.
        switch (status) {
             case SOLVED:
                 result.setErrorCode(SolverResult.ErrorCode.NO_ERROR);
                 result.setFlag(osqp.getInfo().iter);
                 result.setValues(osqp.getPrimalSolution());
                 Log.logIfFalse(debugLogging, "OSQP solve time  " + osqp.getInfo().solve_time*1000.0 + " ms");
                 break;
             default:
                 result.setErrorCode(SolverResult.ErrorCode.ERROR);
                 result.setValues((double[])null);
                 break;
        }
     
        return result;
    }
    
    /**
     * The new matrix uses the same index and value arrays as the source matrix; nothing is copied.
     */
    private static CSCMatrix toOsqpMatrix(DMatrixSparseCSC csc ) {
        return new CSCMatrix(csc.getNumRows(), csc.getNumCols(), csc.nz_length, csc.col_idx, csc.nz_rows, csc.nz_values);
    }
    

}
